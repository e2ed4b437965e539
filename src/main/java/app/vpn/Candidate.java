/*
 * Immutable scored entry for a server: its non-null id, an overall score and a stability score,
 * with value equality over all three.
 */
package app.vpn;

import kotlin.jvm.internal.Intrinsics;

public final class Candidate {

    public final String serverId;
    public final double stabilityScore;
    public final double score;

    public Candidate(String serverId, double score, double stabilityScore) {
        // A null serverId throws at construction, so hashCode can call serverId.hashCode without a
        // check.
        Intrinsics.checkNotNullParameter(serverId, "serverId");
        this.serverId = serverId;
        this.score = score;
        this.stabilityScore = stabilityScore;
    }

    @Override
    public final boolean equals(Object other) {
        if (this != other) {
            // Doubles go through Double.compare, so NaN equals NaN and 0.0 differs from -0.0,
            // which keeps equals consistent with Double.hashCode.
            return (other instanceof Candidate) && Intrinsics.areEqual((Object) this.serverId, (Object) ((Candidate) other).serverId) && Double.compare(this.score, ((Candidate) other).score) == 0 && Double.compare(this.stabilityScore, ((Candidate) other).stabilityScore) == 0;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        int hash = this.serverId.hashCode() * 31;
        return ((hash + Double.hashCode(this.score)) * 31) + Double.hashCode(this.stabilityScore);
    }

    @Override
    public final String toString() {
        return "Candidate(serverId=" + this.serverId + ", score=" + this.score + ", stabilityScore=" + this.stabilityScore + ")";
    }
}
