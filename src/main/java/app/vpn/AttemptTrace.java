/*
 * Immutable record of one connection attempt: whether the engine failed to start and its error
 * text, the runner start and health check times in milliseconds, and the probe result. equals,
 * hashCode and toString cover all five fields, so two traces match only when every field matches.
 */
package app.vpn;

import kotlin.jvm.internal.Intrinsics;

public final class AttemptTrace {

    public final boolean engineStartFailed;
    public final String engineError;
    public final long healthCheckMs;
    public final ProbeResult probe;
    public final long runnerStartMs;

    public AttemptTrace(boolean engineStartFailed, long runnerStartMs, long healthCheckMs, ProbeResult probeResult, String engineError) {
        this.engineStartFailed = engineStartFailed;
        this.runnerStartMs = runnerStartMs;
        this.healthCheckMs = healthCheckMs;
        this.probe = probeResult;
        this.engineError = engineError;
    }

    @Override
    public final boolean equals(Object obj) {
        Object attemptTrace = obj;
        // Identity returns true at once; otherwise the fields are compared in order, with probe
        // and engineError compared null-safely.
        if (this != attemptTrace) {
            return (attemptTrace instanceof AttemptTrace) && this.engineStartFailed == ((AttemptTrace) attemptTrace).engineStartFailed && this.runnerStartMs == ((AttemptTrace) attemptTrace).runnerStartMs && this.healthCheckMs == ((AttemptTrace) attemptTrace).healthCheckMs && Intrinsics.areEqual((Object) this.probe, (Object) ((AttemptTrace) attemptTrace).probe) && Intrinsics.areEqual((Object) this.engineError, (Object) ((AttemptTrace) attemptTrace).engineError);
        }
        return true;
    }

    @Override
    public final int hashCode() {
        int failedHash = Boolean.hashCode(this.engineStartFailed);
        // Folds the fields in declaration order with multiplier 31; with false, 0, 0 and a null
        // probe and error the final result is 1237*31^4 = 1,142,395,477.
        int hash = (((failedHash * 31 + Long.hashCode(this.runnerStartMs)) * 31) + Long.hashCode(this.healthCheckMs)) * 31;
        ProbeResult probeResult = this.probe;
        int tail = 0;
        // A null probe or null engineError contributes 0, which matches areEqual treating two
        // nulls as equal.
        int probeHash = (hash + (probeResult == null ? 0 : probeResult.hashCode())) * 31;
        String error = this.engineError;
        if (error != null) {
            tail = error.hashCode();
        }
        return probeHash + tail;
    }

    @Override
    public final String toString() {
        return "AttemptTrace(engineStartFailed=" + this.engineStartFailed + ", runnerStartMs=" + this.runnerStartMs + ", healthCheckMs=" + this.healthCheckMs + ", probe=" + this.probe + ", engineError=" + this.engineError + ")";
    }
}
