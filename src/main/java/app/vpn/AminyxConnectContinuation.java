/*
 * Keeps the saved state of a suspended SmartConnectEngine.connectAminyxOnly call: the network
 * type, iterators over servers and profiles, the onAttempt callback, a loop index and the resume
 * label. invokeSuspend records the incoming result and re-enters connectAminyxOnly with this
 * object as the continuation, passing null and false for the other arguments.
 */
package app.vpn;

import com.drarirel.app.vpn.SmartConnectEngine;

import java.util.Iterator;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;
import kotlin.jvm.functions.Function3;

public final class AminyxConnectContinuation extends ContinuationImpl {
    public NetworkType networkType;
    public SmartConnectEngine localEngine;
    public Object result;
    public int label;
    public final SmartConnectEngine engine;
    public Function3 onAttempt;
    public Iterator serverIterator;
    public Iterator profileIterator;

    public AminyxConnectContinuation(SmartConnectEngine smartConnectEngine, Continuation continuation) {
        super(continuation);
        this.engine = smartConnectEngine;
    }

    public int index;

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        // Sets the top bit of label to mark this call as a resumption.
        this.label |= Integer.MIN_VALUE;
        return this.engine.connectAminyxOnly(null, null, false, null, this);
    }
}
