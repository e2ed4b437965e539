/*
 * Saved state of a suspended SmartConnectEngine.connect call, including a CancellationException
 * held across the suspension. invokeSuspend stores the result, flags label's top bit as a resume
 * and calls connect again with this object, passing null and false for the other arguments.
 */
package app.vpn;

import com.drarirel.app.vpn.SmartConnectEngine;

import java.util.concurrent.CancellationException;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class SmartConnectConnectContinuation extends ContinuationImpl {
    public SmartConnectEngine localEngine;
    public Object result;
    public int label;
    public final SmartConnectEngine engine;
    public CancellationException cancellation;

    public SmartConnectConnectContinuation(SmartConnectEngine smartConnectEngine, Continuation continuation) {
        super(continuation);
        this.engine = smartConnectEngine;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        this.label |= Integer.MIN_VALUE;
        return this.engine.connect(null, null, null, false, this);
    }
}
