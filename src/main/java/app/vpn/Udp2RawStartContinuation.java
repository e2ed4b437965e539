/*
 * Saved state of a suspended Udp2RawWgRunner.start call: the context, a runner reference, an
 * untyped saved state and the start state. invokeSuspend stores the result, sets label's top bit
 * to mark the resume and calls start again with this object as continuation.
 */
package app.vpn;

import android.content.Context;

import com.drarirel.app.vpn.Udp2RawWgRunner;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class Udp2RawStartContinuation extends ContinuationImpl {
    public Context context;
    public Udp2RawWgRunner localRunner;
    public Object result;
    public int label;
    public final Udp2RawWgRunner runner;
    public Object savedState;
    public Udp2RawStartState startState;

    public Udp2RawStartContinuation(Udp2RawWgRunner runner, Continuation continuation) {
        super(continuation);
        this.runner = runner;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        this.label |= Integer.MIN_VALUE;
        return this.runner.start(null, null, this);
    }
}
