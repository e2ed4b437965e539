/*
 * Immutable record of how a smart connect run chose its server: network type and operator, the
 * list of top candidates, whether a probe was used, the winner and the connect time in
 * milliseconds. Equality and hashing span all six fields, and operator, winner and connectTimeMs
 * may be null.
 */
package app.vpn;

import java.util.List;

import kotlin.jvm.internal.Intrinsics;

public final class SmartConnectDecision {

    public final String networkType;
    public final String operator;
    public final boolean probeUsed;
    public final String winner;
    public final Integer connectTimeMs;
    public final List topCandidates;

    public SmartConnectDecision(String networkType, String operator, List topCandidates, boolean probeUsed, String winner, Integer connectTimeMs) {
        // Only networkType is checked here; topCandidates must still be non-null, because hashCode
        // calls topCandidates.hashCode() directly.
        Intrinsics.checkNotNullParameter(networkType, "networkType");
        this.networkType = networkType;
        this.operator = operator;
        this.topCandidates = topCandidates;
        this.probeUsed = probeUsed;
        this.winner = winner;
        this.connectTimeMs = connectTimeMs;
    }

    @Override
    public final boolean equals(Object other) {
        if (this != other) {
            return (other instanceof SmartConnectDecision) && Intrinsics.areEqual((Object) this.networkType, (Object) ((SmartConnectDecision) other).networkType) && Intrinsics.areEqual((Object) this.operator, (Object) ((SmartConnectDecision) other).operator) && Intrinsics.areEqual((Object) this.topCandidates, (Object) ((SmartConnectDecision) other).topCandidates) && this.probeUsed == ((SmartConnectDecision) other).probeUsed && Intrinsics.areEqual((Object) this.winner, (Object) ((SmartConnectDecision) other).winner) && Intrinsics.areEqual((Object) this.connectTimeMs, (Object) ((SmartConnectDecision) other).connectTimeMs);
        }
        return true;
    }

    @Override
    public final int hashCode() {
        int networkHash = this.networkType.hashCode() * 31;
        String operatorName = this.operator;
        int tail = 0;
        int operatorHash = (networkHash + (operatorName == null ? 0 : operatorName.hashCode())) * 31;
        // List.hashCode depends on element order and each element's hash, so the same candidates
        // in another order give a different hash and also fail equals.
        int hash = (((operatorHash + this.topCandidates.hashCode()) * 31) + Boolean.hashCode(this.probeUsed)) * 31;
        String winnerId = this.winner;
        int winnerHash = (hash + (winnerId == null ? 0 : winnerId.hashCode())) * 31;
        Integer timeMs = this.connectTimeMs;
        // A null connectTimeMs adds 0, as does a time of 0, so two decisions that differ only in
        // that way hash alike while equals still tells them apart.
        if (timeMs != null) {
            tail = timeMs.hashCode();
        }
        return winnerHash + tail;
    }

    @Override
    public final String toString() {
        return "SmartConnectDecision(networkType=" + this.networkType + ", operator=" + this.operator + ", topCandidates=" + this.topCandidates + ", probeUsed=" + this.probeUsed + ", winner=" + this.winner + ", connectTimeMs=" + this.connectTimeMs + ")";
    }
}
