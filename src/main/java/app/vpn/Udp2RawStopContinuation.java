/*
 * Saved state of a suspended Udp2RawWgRunner.stop call, holding only a runner reference, the
 * result and the label. On resume it sets label's top bit and re-enters stop with this object.
 */
package app.vpn;

import com.drarirel.app.vpn.Udp2RawWgRunner;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class Udp2RawStopContinuation extends ContinuationImpl {
    public Udp2RawWgRunner localRunner;
    public Object result;
    public int label;
    public final Udp2RawWgRunner runner;

    public Udp2RawStopContinuation(Udp2RawWgRunner runner, Continuation continuation) {
        super(continuation);
        this.runner = runner;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        this.label |= Integer.MIN_VALUE;
        return this.runner.stop(this);
    }
}
