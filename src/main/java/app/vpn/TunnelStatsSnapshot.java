/*
 * Immutable reading of tunnel traffic: received and sent counts, whether a recent handshake was
 * seen, and a non-null summary text, compared and hashed by all four fields.
 */
package app.vpn;

import kotlin.jvm.internal.Intrinsics;

public final class TunnelStatsSnapshot {

    public final boolean hasRecentHandshake;
    public final long rx;
    public final String summary;
    public final long tx;

    public TunnelStatsSnapshot(long rx, long tx, boolean hasRecentHandshake, String summary) {
        Intrinsics.checkNotNullParameter(summary, "summary");
        this.rx = rx;
        this.tx = tx;
        this.hasRecentHandshake = hasRecentHandshake;
        this.summary = summary;
    }

    @Override
    public final boolean equals(Object obj) {
        Object other = obj;
        if (this != other) {
            return (other instanceof TunnelStatsSnapshot) && this.rx == ((TunnelStatsSnapshot) other).rx && this.tx == ((TunnelStatsSnapshot) other).tx && this.hasRecentHandshake == ((TunnelStatsSnapshot) other).hasRecentHandshake && Intrinsics.areEqual((Object) this.summary, (Object) ((TunnelStatsSnapshot) other).summary);
        }
        return true;
    }

    @Override
    public final int hashCode() {
        int rxHash = Long.hashCode(this.rx);
        // Combines rx, tx and the handshake flag with multiplier 31 before adding the summary; for
        // rx=1, tx=0 and false the prefix is ((1*31+0)*31+1237)*31 = 68,138, to which the
        // summary's hash is added.
        int hash = (((rxHash * 31 + Long.hashCode(this.tx)) * 31) + Boolean.hashCode(this.hasRecentHandshake)) * 31;
        return hash + this.summary.hashCode();
    }

    @Override
    public final String toString() {
        return "TunnelStatsSnapshot(rx=" + this.rx + ", tx=" + this.tx + ", hasRecentHandshake=" + this.hasRecentHandshake + ", summary=" + this.summary + ")";
    }
}
