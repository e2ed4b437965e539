/*
 * Coroutine body that starts the shared Tun2SocksEngine instance against the given SOCKS host and
 * port. create copies both values onto a fresh instance bound to the new continuation, and invoke
 * runs that copy straight away, returning Unit once start returns.
 */
package app.vpn;

import com.drarirel.app.vpn.Tun2SocksEngine;

import kotlin.Unit;
import kotlin.ResultKt;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;

public final class Tun2SocksStarter extends SuspendLambda implements Function2<Object, Object, Object> {

    public final String socksHost;
    public final int socksPort;

    public Tun2SocksStarter(String socksHost, int socksPort, Continuation continuation) {
        super(2, continuation);
        this.socksHost = socksHost;
        this.socksPort = socksPort;
    }

    @Override // kotlin.coroutines.jvm.internal.BaseContinuationImpl
    public final Continuation create(Object value, Continuation continuation) {
        Tun2SocksStarter starter = new Tun2SocksStarter(this.socksHost, this.socksPort, continuation);
        return starter;
    }

    @Override // kotlin.coroutines.jvm.internal.BaseContinuationImpl
    public final Object invokeSuspend(Object result) {
        ResultKt.throwOnFailure(result);
        // Calls start directly with no suspension point, so the running thread is held until start
        // returns, and anything it throws propagates out of the coroutine.
        Tun2SocksEngine.INSTANCE.start(this.socksHost, this.socksPort);
        return Unit.INSTANCE;
    }

    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(Object scope, Object continuation) {
        return ((Tun2SocksStarter) create((CoroutineScope) scope, (Continuation) continuation)).invokeSuspend(Unit.INSTANCE);
    }
}
