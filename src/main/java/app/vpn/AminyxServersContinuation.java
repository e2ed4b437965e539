/*
 * Holds the suspended state of the static helper connectAminyxOnly$aminyxServers, including the
 * server list held across the suspension. On resume it stores the result, sets label's top bit and
 * calls the helper again with this object as the continuation.
 */
package app.vpn;

import com.drarirel.app.vpn.SmartConnectEngine;

import java.util.List;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class AminyxServersContinuation extends ContinuationImpl {
    public List servers;
    public Object result;
    public int label;

    public AminyxServersContinuation(Continuation continuation) {
        super(continuation);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        this.label |= Integer.MIN_VALUE;
        return SmartConnectEngine.connectAminyxOnly$aminyxServers(null, null, this);
    }
}
