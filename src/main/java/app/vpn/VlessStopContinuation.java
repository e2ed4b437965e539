/*
 * Saved state of a suspended VlessRunner.stop call with only the result and label; invokeSuspend
 * marks the resume through label's top bit and calls stop with a null first argument and this
 * object.
 */
package app.vpn;

import com.drarirel.app.vpn.VlessRunner;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class VlessStopContinuation extends ContinuationImpl {
    public Object result;
    public int label;
    public final VlessRunner runner;

    public VlessStopContinuation(VlessRunner vlessRunner, Continuation continuation) {
        super(continuation);
        this.runner = vlessRunner;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        this.label |= Integer.MIN_VALUE;
        return this.runner.stop(null, this);
    }
}
