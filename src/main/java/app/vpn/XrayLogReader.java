/*
 * Coroutine body that reads a child process's standard output line by line and hands each line to
 * XrayVpnService.logXrayLine until the stream ends. create binds the same process and service to a
 * new continuation, and invoke runs that copy immediately.
 */
package app.vpn;

import com.drarirel.app.vpn.XrayVpnService;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import kotlin.Unit;
import kotlin.ResultKt;
import kotlin.io.CloseableKt;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;

public final class XrayLogReader extends SuspendLambda implements Function2<Object, Object, Object> {

    public final Process process;
    public final XrayVpnService service;

    public XrayLogReader(Process process, XrayVpnService xrayVpnService, Continuation continuation) {
        super(2, continuation);
        this.process = process;
        this.service = xrayVpnService;
    }

    @Override // kotlin.coroutines.jvm.internal.BaseContinuationImpl
    public final Continuation create(Object value, Continuation continuation) {
        XrayLogReader logReader = new XrayLogReader(this.process, this.service, continuation);
        return logReader;
    }

    @Override // kotlin.coroutines.jvm.internal.BaseContinuationImpl
    public final Object invokeSuspend(Object result) {
        ResultKt.throwOnFailure(result);
        try {
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(this.process.getInputStream()));
            XrayVpnService xrayVpnService = this.service;
            try {
                // readLine blocks until a full line or the end of the stream; null ends the loop
                // once the process's output is closed.
                for (String readLine = bufferedReader.readLine(); readLine != null; readLine = bufferedReader.readLine()) {
                    xrayVpnService.logXrayLine(readLine);
                }
                CloseableKt.closeFinally(bufferedReader, (Throwable) null);
            } catch (Throwable error) {
                // closeFinally closes the reader and adds any close failure to the original error
                // as suppressed, so the first failure is the one rethrown.
                CloseableKt.closeFinally(bufferedReader, error);
                throw error;
            }
        } catch (Exception ignored) {
        }
        // Read or close failures of type Exception are swallowed, for example when the process is
        // destroyed mid-read, so the job still returns Unit; Errors are not caught.
        return Unit.INSTANCE;
    }

    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(Object scope, Object continuation) {
        return ((XrayLogReader) create((CoroutineScope) scope, (Continuation) continuation)).invokeSuspend(Unit.INSTANCE);
    }
}
