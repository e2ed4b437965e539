package com.drarirel.app.vpn

import android.content.Context
import android.util.Log
import bucket.BucketKeys
import app.vpn.Candidate
import app.vpn.CarrierProvider
import app.vpn.ServerConfig
import app.vpn.SmartConnectDecision
import core.StatusMessage
import app.vpn.TunnelRunner
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withTimeoutOrNull
import probe.ConnectionSession
import probe.ProbeResult
import probe.ProbeStatus
import scoring.smartScore
import smart.ConfigRepository
import smart.ProbeRequest
import smart.ProfileVariant
import smart.ReconnectStatsStore
import smart.TunnelConfig

class SmartConnectEngine(
    private val appContext: Context,
    private val probeStore: ConfigRepository,
    private val smartStore: ReconnectStatsStore,
    private val carrierProvider: CarrierProvider,
    private val probeOrchestrator: ConnectionSession,
    private val runners: Map<String, TunnelRunner>
) {
    private val _status = MutableStateFlow<Any?>(null)
    // Allows only one connect attempt at a time.
    private val connectMutex = Mutex()
    // The runner of the connect attempt in progress; stopped if the attempt is cancelled.
    @Volatile
    private var connectingRunner: TunnelRunner? = null
    private val reportingScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /** Last auto-selection decision, null until selectAutoServers has run. */
    private var lastDecision: SmartConnectDecision? = null

    /**
     * After cancellation, work started in reportingScope is cancelled and new launches in it will
     * not run.
     */
    fun close() = reportingScope.cancel()

    suspend fun selectAutoServers(serverConfig: ServerConfig): List<ProbeRequest> {
        val carrierKey = carrierProvider.currentCarrierRaw()
        val bucketKey = BucketKeys.forServerProfile(serverConfig, carrierKey)
        val now = System.currentTimeMillis()
        val connAttemptsKey = "connctr_$bucketKey"
        val prefs = smartStore.prefs
        // The counter is bumped before the early return below, so every call counts, even one with
        // a single eligible server.
        val connAttempts = prefs.getInt(connAttemptsKey, 0) + 1
        prefs.edit().putInt(connAttemptsKey, connAttempts).apply()
        val available = availableServers()
        val notBanned = available.filter { req ->
            val banKey = ReconnectStatsStore.serverKey(bucketKey, req.id) + "banned_until_ms"
            // A missing key reads as 0, so a server that was never banned always passes this
            // filter.
            smartStore.prefs.getLong(banKey, 0L) <= now
        }
        // Fall back to banned servers if all are currently banned.
        val eligible = notBanned.ifEmpty { available }
        // With zero or one eligible server, the method returns before scoring or probing, and
        // lastDecision is left unchanged.
        if (eligible.size <= 1) return eligible
        var ordered = eligible.sortedWith(compareByDescending<ProbeRequest> {
            smartScore(selectAutoServersMetricsFor(this@SmartConnectEngine, bucketKey, serverConfig, it))
        })
        // Every 10th connect, let the runner-up go first when the top server dominates.
        if (ordered.size >= 2) {
            val topCount = smartStore.successCount(bucketKey, ordered[0].id, now)
            var total = 0
            for (server in ordered) {
                total += smartStore.successCount(bucketKey, server.id, now)
            }
            // With no recorded successes the share is 0, which avoids dividing by zero and never
            // triggers a swap.
            val topShare = if (total <= 0) 0.0 else topCount.toDouble() / total
            // Example: with 8 of 10 successes on the leader (share 0.8) and connAttempts = 20, the
            // first two servers swap places.
            if (topShare > 0.7 && connAttempts > 0 && connAttempts % 10 == 0) {
                Log.i(
                    "SmartConnectEngine",
                    "SMART_EXPLORE bucket=$bucketKey idx=$connAttempts swap ${ordered[1].id} ahead of ${ordered[0].id}"
                )
                ordered = listOf(ordered[1], ordered[0]) + ordered.drop(2)
            }
        }
        var probed = false
        // Probe the top candidates when the leader is neither fresh nor recently probed
        // and its lead over the second is small.
        if (ordered.size >= 2) {
            val topMetrics = selectAutoServersMetricsFor(this, bucketKey, serverConfig, ordered[0])
            val topScore = smartScore(topMetrics)
            val secondScore = smartScore(selectAutoServersMetricsFor(this, bucketKey, serverConfig, ordered[1]))
            val lastSuccessKey = ReconnectStatsStore.serverKey(bucketKey, ordered[0].id) + "last_success_ms"
            val sinceSuccess = now - smartStore.prefs.getLong(lastSuccessKey, 0L)
            val successRate = topMetrics.successRate
            // A leader counts as fresh only with a score above 85, a success within the last 10
            // minutes (600000 ms) and a success rate above 90. The sinceSuccess >= 0 check rejects
            // a stored success time that lies after now.
            val topIsFresh = topScore > 85.0 && sinceSuccess >= 0L && sinceSuccess < 600000L &&
                successRate != null && successRate > 90.0
            // Only Working or Failed results from the last 7 minutes (420000 ms) count as a recent
            // probe; any other status does not.
            val recentlyProbed = probeStore.probesFor(serverConfig, ordered[0].id).any { result ->
                result != null &&
                    (result.status == ProbeStatus.Working || result.status == ProbeStatus.Failed) &&
                    now - result.checkedAtMs < 420000L
            }
            if (ordered.size > 1 && !topIsFresh && !recentlyProbed && topScore - secondScore < 15.0) {
                val candidates = ordered.take(3)
                // Candidates with no probe target are skipped. If none has one, nothing is probed
                // and probed stays false.
                val targets = candidates.mapNotNull { probeTargetFor(it, serverConfig) }
                if (targets.isNotEmpty()) {
                    val topText = String.format("%.1f", topScore)
                    val secondText = String.format("%.1f", secondScore)
                    Log.i(
                        "SmartConnectEngine",
                        "SMART_PROBE bucket=$bucketKey s1=$topText s2=$secondText targets=" +
                            targets.map { "${it.server.id}/${it.transport}" }
                    )
                    // Stop waiting once no pending candidate could beat the best finished one,
                    // even with an optimistic latency.
                    val earlyStop: (Map<String, *>) -> Boolean = { completed ->
                        val bestDone = candidates
                            .filter { completed.containsKey(it.id) }
                            .maxOfOrNull {
                                smartScore(selectAutoServersMetricsFor(this, bucketKey, serverConfig, it))
                            }
                        bestDone != null && candidates
                            .filter { !completed.containsKey(it.id) }
                            .map {
                                smartScore(
                                    selectAutoServersMetricsFor(this, bucketKey, serverConfig, it)
                                        .copy(latencyMs = 50)
                                )
                            }
                            .all { it < bestDone }
                    }
                    val completed = ConcurrentHashMap<String, ProbeResult>()
                    val jobs = targets.map { target ->
                        probeOrchestrator.scope.async {
                            probeOrchestrator.probe(target, serverConfig, completed)
                        }
                    }
                    // Bounds the wait for probe results to 1.2 s. The probes run as async jobs in
                    // probeOrchestrator.scope, so a timeout only ends this wait and does not
                    // cancel them.
                    withTimeoutOrNull(1200L) {
                        for (job in jobs) {
                            job.join()
                            if (earlyStop(completed)) break
                        }
                    }
                    // Scores are recomputed so that probe results recorded since the first sort
                    // are used. Only the first three are re-sorted, and the rest keep their
                    // earlier order.
                    ordered = candidates.sortedWith(compareByDescending<ProbeRequest> {
                        smartScore(selectAutoServersMetricsFor(this@SmartConnectEngine, bucketKey, serverConfig, it))
                    }) + ordered.drop(3)
                    probed = true
                }
            }
        }
        Log.i("SmartConnectEngine", "SMART_SELECT bucket=$bucketKey order=${ordered.map { it.id }}")
        val decisionCandidates = ordered.take(3).map { server ->
            val serverKey = ReconnectStatsStore.serverKey(bucketKey, server.id)
            val statsPrefs = smartStore.prefs
            val reconnects = statsPrefs.getInt(serverKey + "reconnects", 0)
            val deads = statsPrefs.getInt(serverKey + "deads", 0)
            val rotations = statsPrefs.getInt(serverKey + "rotations", 0)
            val score = smartScore(selectAutoServersMetricsFor(this, bucketKey, serverConfig, server))
            // Example: 1 reconnect, 1 dead and 2 rotations give 100 - 10 - 20 - 10 = 60. The
            // result is clamped to 0..100.
            val stability = (100.0 - reconnects * 10.0 - deads * 20.0 - rotations * 5.0).coerceIn(0.0, 100.0)
            Candidate(server.id, score, stability)
        }
        // The decision records at most the first three servers of the final order.
        lastDecision = SmartConnectDecision(serverConfig.name, carrierKey, decisionCandidates, probed, null, null)
        return ordered
    }

    /**
     * Returns the lowest latency among Working probes, or null when there is none.
     */
    private fun selectAutoServersBestLatency(
        engine: SmartConnectEngine,
        serverConfig: ServerConfig,
        serverId: String
    ): Int? = engine.probeStore
        .probesFor(serverConfig, serverId)
        .filter { it.status == ProbeStatus.Working && it.latencyMs != null }
        .minByOrNull { it.latencyMs!! }
        ?.latencyMs

    private fun selectAutoServersMetricsFor(
        engine: SmartConnectEngine,
        bucketKey: String,
        serverConfig: ServerConfig,
        request: ProbeRequest
    ): TunnelConfig = engine.smartStore.metrics(
            bucketKey,
            request.id,
            selectAutoServersBestLatency(
                engine = engine,
                serverConfig = serverConfig,
                serverId = request.id
            ),
            request.weight
        )

    /** Emits a single, consistently-formatted profile-rotation log line and updates state. */
    private fun showRouteRotation(
        serverConfig: ServerConfig,
        variant: ProfileVariant
    ) {
        Log.i(
            "SmartConnectEngine",
            "PROFILE_ROTATED " +
                "network=${serverConfig.name} " +
                "profile=${variant.profileName} " +
                "transport=${variant.transport} " +
                "port=${variant.port} " +
                "mtu=${variant.mtu}"
        )
        _status.value = StatusMessage(
            "\u0421\u043e\u0435\u0434\u0438\u043d\u0435\u043d\u0438\u0435 \u043d\u0435\u0441\u0442\u0430\u0431\u0438\u043b\u044c\u043d\u043e, \u043f\u0435\u0440\u0435\u043a\u043b\u044e\u0447\u0430\u0435\u043c \u043c\u0430\u0440\u0448\u0440\u0443\u0442..."
        )
        DrariRelService._debugInfo.value = DrariRelService._debugInfo.value.copy(
            botPhase = "PROFILE_ROTATED ${variant.transport}:${variant.port ?: "-"}"
        )
        val rotKey = ReconnectStatsStore.serverKey(
            BucketKeys.forServerProfile(
                serverConfig,
                carrierProvider.currentCarrierRaw()
            ),
            variant.server.id
        )
        val prefs = smartStore.prefs
        val rotCount = prefs.getInt(rotKey + "rotations", 0)
        // This per-server rotation count lowers the stability figure built in selectAutoServers by
        // 5 per rotation.
        prefs.edit().putInt(rotKey + "rotations", rotCount + 1).apply()
    }

    /** Suspends until runner.stop() has fully completed. */
    private suspend fun stopRunner(runner: TunnelRunner) {
        // These two runner types take a Context to stop; all others use the no-argument stop.
        when (runner) {
            is VlessRunner -> runner.stop(appContext)
            is AminyxRunner -> runner.stop(appContext)
            else -> runner.stop()
        }
    }

    /**
     * Stops the runner that was registered for the given variant's protocol.
     */
    private suspend fun stopRunnerForProfile(variant: ProfileVariant) {
        // If no runner is registered for the protocol, nothing is stopped.
        runners[protocolName(variant.server.protocol)]
            ?.let { stopRunner(it) }
    }
    suspend fun connect(
        serverConfig: ServerConfig,
        bucketKey: String,
        serverId: String,
        ignoreRecoveryBackoff: Boolean
    ): Boolean {
        // tryLock does not wait. A second caller gets false at once while an attempt holds the
        // lock.
        if (!connectMutex.tryLock()) {
            Log.i("SmartConnectEngine", "Ignoring concurrent connect request; another attempt is active")
            return false
        }
        try {
            return connectLocked(
                serverConfig,
                bucketKey,
                serverId,
                ignoreRecoveryBackoff
            )
        } catch (e: CancellationException) {
            Log.i("SmartConnectEngine", "Connect attempt cancelled; stopping in-progress tunnel")
            // Stops the half-started tunnel before rethrowing, so a cancelled attempt does not
            // leave a runner up.
            connectingRunner?.let { stopRunner(it) }
            throw e
        } finally {
            // Cleared on every exit path, before the lock is released, so the next attempt starts
            // with no runner recorded.
            connectingRunner = null
            connectMutex.unlock()
        }
    }

}
