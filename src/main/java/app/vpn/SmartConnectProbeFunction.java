/*
 * Single-argument function that passes each String it gets, with the stored attempt index, to
 * SmartConnectEngine.filterForAttempt and returns that result; a non-String input fails the cast.
 */
package app.vpn;

import com.drarirel.app.vpn.SmartConnectEngine;

import kotlin.jvm.functions.Function1;

public final class SmartConnectProbeFunction implements Function1 {
    public final int attemptIndex;

    public SmartConnectProbeFunction(int attemptIndex) {
        this.attemptIndex = attemptIndex;
    }

    @Override
    public final Object invoke(Object value) {
        return SmartConnectEngine.filterForAttempt(this.attemptIndex, (String) value);
    }
}
