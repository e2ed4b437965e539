/*
 * Coroutine body that brings the runner's AmneziaWG tunnel down through GoBackend.setState with
 * state DOWN and no config. create builds a fresh copy bound to a new continuation, and invoke
 * chains create then invokeSuspend. Each launch therefore runs on its own instance while sharing
 * the same backend and runner.
 */
package app.vpn;

import com.drarirel.app.vpn.AmneziaWgRunner;

import org.amnezia.awg.backend.GoBackend;
import org.amnezia.awg.backend.Tunnel;

import kotlin.Unit;
import kotlin.ResultKt;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;

public final class AmneziaWgTunnelDownJob extends SuspendLambda implements Function2<Object, Object, Object> {

    public final GoBackend backend;
    public final AmneziaWgRunner runner;

    public AmneziaWgTunnelDownJob(GoBackend goBackend, AmneziaWgRunner amneziaWgRunner, Continuation continuation) {
        super(2, continuation);
        this.backend = goBackend;
        this.runner = amneziaWgRunner;
    }

    @Override // kotlin.coroutines.jvm.internal.BaseContinuationImpl
    public final Continuation create(Object value, Continuation continuation) {
        AmneziaWgTunnelDownJob job = new AmneziaWgTunnelDownJob(this.backend, this.runner, continuation);
        return job;
    }

    @Override // kotlin.coroutines.jvm.internal.BaseContinuationImpl
    public final Object invokeSuspend(Object result) {
        ResultKt.throwOnFailure(result);
        GoBackend goBackend = this.backend;
        // A null backend means there is nothing to stop, so the job finishes with null instead of
        // the state returned by setState.
        if (goBackend != null) {
            try {
                return goBackend.setState(this.runner.tunnel, Tunnel.State.DOWN, null);
            } catch (Exception e) {
                // setState declares a checked exception; it is passed on unchanged
                throw rethrow(e);
            }
        }
        return null;
    }

    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(Object scope, Object continuation) {
        return ((AmneziaWgTunnelDownJob) create((CoroutineScope) scope, (Continuation) continuation)).invokeSuspend(Unit.INSTANCE);
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable error) throws T {
        throw (T) error;
    }
}
