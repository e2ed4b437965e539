/*
 * Saved state of a suspended SmartConnectEngine.connectLocked call. It holds two loop indexes, the
 * profile name, the network type, boolean refs named for connected and attempt state, a timeout
 * state and several untyped temporaries. invokeSuspend stores the incoming result, sets label's
 * top bit to flag a resume and re-enters connectLocked with this object.
 */
package app.vpn;

import com.drarirel.app.vpn.SmartConnectEngine;

import java.io.Serializable;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;
import kotlin.jvm.internal.Ref;

public final class ConnectLockedContinuation extends ContinuationImpl {
    public int indexY;

    public int indexX;
    public SmartConnectEngine localEngine;
    public String profileName;
    public Object elapsed;
    public Object result;
    public int label;
    public final SmartConnectEngine engine;
    public Ref.BooleanRef connectedRef;
    public Ref.BooleanRef attemptRef;
    public Serializable timeoutState;
    public Object tempT;
    public Object tempU;
    public Object tempV;

    public NetworkType networkType;
    public Serializable serializedB;
    public Serializable serializedC;
    public boolean connected;

    public ConnectLockedContinuation(SmartConnectEngine smartConnectEngine, Continuation continuation) {
        super(continuation);
        this.engine = smartConnectEngine;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        this.label |= Integer.MIN_VALUE;
        return this.engine.connectLocked(null, null, null, false, this);
    }
}
