/*
 * Saved state of a suspended VlessRunner.start call: context, config, an untyped state and a start
 * time in milliseconds. On resume it records the result, flags label with its top bit and calls
 * start again, passing nulls and this continuation.
 */
package app.vpn;

import android.content.Context;

import com.drarirel.app.vpn.VlessRunner;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class VlessStartContinuation extends ContinuationImpl {
    public Context context;
    public Object config;
    public Object state;
    public long startMs;
    public Object result;
    public int label;
    public final VlessRunner runner;

    public VlessStartContinuation(VlessRunner vlessRunner, Continuation continuation) {
        super(continuation);
        this.runner = vlessRunner;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        this.label |= Integer.MIN_VALUE;
        return this.runner.start(null, null, this);
    }
}
