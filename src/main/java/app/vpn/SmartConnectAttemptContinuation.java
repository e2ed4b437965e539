/*
 * Saved state of a suspended SmartConnectEngine.attemptProfile call: the attempt state, the
 * prepared profile and its name, and start and elapsed times in milliseconds. On resume it records
 * the result, sets label's top bit and re-enters attemptProfile with a null profile argument and
 * this object as continuation.
 */
package app.vpn;

import com.drarirel.app.vpn.SmartConnectEngine;

import com.drarirel.app.data.PreparedVpnProfile;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class SmartConnectAttemptContinuation extends ContinuationImpl {
    public AttemptState attemptState;
    public SmartConnectEngine localEngine;
    public PreparedVpnProfile profile;
    public String profileName;
    public long startMs;
    public long elapsedMs;
    public Object result;
    public int label;
    public final SmartConnectEngine engine;

    public SmartConnectAttemptContinuation(SmartConnectEngine smartConnectEngine, Continuation continuation) {
        super(continuation);
        this.engine = smartConnectEngine;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        this.label |= Integer.MIN_VALUE;
        return this.engine.attemptProfile(null, this);
    }
}
