/*
 * Coroutine body that brings the runner's AmneziaWG tunnel up with the given Config through
 * GoBackend.setState, then clears the runner's underlying networks. create copies backend, runner
 * and config onto a new instance bound to the new continuation, and invoke runs that copy at once.
 */
package app.vpn;

import com.drarirel.app.vpn.AmneziaWgRunner;

import org.amnezia.awg.backend.GoBackend;
import org.amnezia.awg.backend.Tunnel;
import org.amnezia.awg.config.Config;

import kotlin.Unit;
import kotlin.ResultKt;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;

public final class AmneziaWgTunnelUpJob extends SuspendLambda implements Function2<Object, Object, Object> {

    public final GoBackend backend;
    public final AmneziaWgRunner runner;
    public final Config config;

    public AmneziaWgTunnelUpJob(GoBackend goBackend, AmneziaWgRunner amneziaWgRunner, Config config, Continuation continuation) {
        super(2, continuation);
        this.backend = goBackend;
        this.runner = amneziaWgRunner;
        this.config = config;
    }

    @Override // kotlin.coroutines.jvm.internal.BaseContinuationImpl
    public final Continuation create(Object value, Continuation continuation) {
        AmneziaWgTunnelUpJob job = new AmneziaWgTunnelUpJob(this.backend, this.runner, this.config, continuation);
        return job;
    }

    @Override // kotlin.coroutines.jvm.internal.BaseContinuationImpl
    public final Object invokeSuspend(Object result) {
        ResultKt.throwOnFailure(result);
        try {
            // backend must be non-null here, since this job has no null branch like the down job.
            this.backend.setState(this.runner.tunnel, Tunnel.State.UP, this.config);
        } catch (Exception e) {
            // setState declares a checked exception; it is passed on unchanged
            throw rethrow(e);
        }
        // Runs only after setState returns; if setState throws, the underlying networks are left
        // untouched and the exception reaches the caller.
        this.runner.clearAmneziaUnderlyingNetworks();
        return Unit.INSTANCE;
    }

    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(Object scope, Object continuation) {
        return ((AmneziaWgTunnelUpJob) create((CoroutineScope) scope, (Continuation) continuation)).invokeSuspend(Unit.INSTANCE);
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable error) throws T {
        throw (T) error;
    }
}
