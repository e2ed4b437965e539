package com.drarirel.app.vpn

import android.util.Log
import app.vpn.AttemptTrace
import app.vpn.ConnectCycle
import app.vpn.ConnectResult
import app.vpn.ServerConfig
import app.vpn.ServerStatus
import app.vpn.TunnelRunner
import catalog.ConfigRepository
import catalog.ConnectionSettings
import catalog.ProbeRequest
import catalog.ProfileVariant
import catalog.ReconnectStatsStore
import com.google.android.gms.internal.play_billing.s_2
import diag.DiagReport
import diag.EngineErrorClassifier
import f5.G
import f5.K
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Tries only servers that list "aminyx" among their protocols. Each server's variants are tried in
 * order, and the first one accepted by tryProfile ends the search.
 */
class SmartConnectEngine(
    private val serverRegistry: ConnectionSettings,
    val configRepo: ConfigRepository,
    private val smartStore: ReconnectStatsStore,
    private val runners: Map<String, TunnelRunner>,
) {

    private val _status = MutableStateFlow<ServerStatus?>(null)

    /**
     * Written elsewhere and read here once into a local, so the engine-error and probe fields of
     * one report come from the same attempt.
     */
    @Volatile private var lastAttempt: AttemptTrace? = null
    @Volatile private var paywallBlocked: Boolean = false
    /**
     * Any exception gives null, so a failed report never breaks the connect path.
     */
    private fun buildDiag(profile: ProfileVariant, result: ConnectResult, config: ServerConfig): DiagReport? =
        try {
            val attempt = lastAttempt
            val probe = attempt?.probe
            val failed = result != ConnectResult.Healthy
            val engineCategory =
                if (failed && attempt != null && attempt.engineStartFailed) {
                    EngineErrorClassifier.classify(attempt.engineError)
                } else {
                    null
                }
            // Precedence is the engine error class, then the probe stage, then a fixed name per
            // result. A Healthy result leaves both fields null.
            val catFailure = when {
                !failed -> null
                engineCategory != null -> engineCategory.stage
                probe?.stage != null -> probe.stage
                else ->
                    when (result) {
                        ConnectResult.Healthy -> null
                        ConnectResult.HandshakeFailed -> "handshake"
                        ConnectResult.HttpProbeFailed,
                        ConnectResult.VpnUnreachable -> "http_probe"
                        ConnectResult.NoTraffic,
                        ConnectResult.DeadDataPath -> "traffic"
                    } ?: "other"
            }
            val catTimeout = when {
                !failed -> null
                engineCategory != null -> engineCategory.reason
                probe?.reason != null -> probe.reason
                result == ConnectResult.NoTraffic || result == ConnectResult.DeadDataPath -> "no_traffic"
                else -> "other"
            }
            val net = getDiagCollector().collect(config)
            // Total time is start plus health check, e.g. 400 ms + 1200 ms = 1600 ms. The engine
            // error is included only when the engine failed to start.
            DiagReport(
                net.reportId,
                net.deviceModel,
                net.osVersion,
                catFailure,
                catTimeout,
                probe?.detail,
                probe?.elapsedMs,
                attempt?.let { it.runnerStartMs + it.healthCheckMs },
                profile.host,
                profile.port,
                "1.0.12",
                92,
                net.networkType,
                net.isp,
                result.name,
                profile.mtu,
                attempt?.runnerStartMs,
                attempt?.healthCheckMs,
                probe?.code,
                probe?.bytesSent,
                probe?.bytesReceived,
                profile.transport.name.lowercase(),
                profile.server.meta["emergency"] == "true",
                if (failed && attempt != null && attempt.engineStartFailed) attempt.engineError else null,
            )
        } catch (e: Exception) {
            s_2.u("diag build failed: ", e.message, "SmartConnectEngine"); null
        }

    suspend fun connectAminyxOnly(
        config: ServerConfig,
        tryProfile: suspend (ProfileVariant, Boolean) -> Boolean,
        useDefaults: Boolean = false,
        pickedServer: String? = null,
    ): Boolean {
        // Returns before any catalog or network work.
        if (runners["aminyx"] == null) {
            Log.w("SmartConnectEngine", "AMINYX_MODE: no Aminyx runner in this build")
            return false
        }
        // With a picked server there is no ranking and no status update. Every variant of each
        // matching server is tried.
        if (pickedServer != null) {
            val picked = K(pickedServer, withAminyx(availableServers()))
            Log.i("SmartConnectEngine", "AMINYX_PICKED servers=" + picked.map { it.id })
            ConnectCycle.begin()
            for (server in picked) {
                // With no profile, a paywall block ends the whole cycle. Any other miss moves on
                // to the next server.
                val profile = fetchProfile(server, "aminyx") ?: if (paywallBlocked) return false else continue
                for (variant in profileVariants(profile, config)) {
                    if (tryProfile(variant, false)) return true
                }
            }
            return false
        }
        // Tries at most 3 ranked servers. Only the first variant of the first server with a
        // profile is tried, and its result is returned with no fallback.
        if (useDefaults) {
            val servers = availableServers()
            val metrics = aminyxMetricsOf(config)
            val candidates = withAminyx(servers)
            // No default pick while any aminyx node has failed within the last 30 minutes.
            val chosen =
                if (candidates.any { aminyxFailCount(it.id) > 0 }) emptyList()
                else G(candidates, metrics).take(3)
            Log.i("SmartConnectEngine", "AMINYX_DEFAULT servers=" + chosen.map { it.id })
            for (server in chosen) {
                val profile = fetchProfile(server, "aminyx") ?: if (paywallBlocked) return false else continue
                val variant = profileVariants(profile, config).firstOrNull() ?: continue
                return tryProfile(variant, false)
            }
            return false
        }
        var servers = aminyxServers(config)
        if (servers.isEmpty()) {
            Log.i("SmartConnectEngine", "AMINYX_MODE: no aminyx node in the cached catalog; refreshing it")
            // If the refresh fails, it is logged and the cached catalog is read again, which may
            // still be empty.
            val refreshed = runCatching { configRepo.refreshCatalog() }
            refreshed.onSuccess { serverRegistry.replaceServers(it) }
            refreshed.exceptionOrNull()?.let {
                s_2.u("AMINYX_MODE: catalog refresh failed: ", it.message, "SmartConnectEngine")
            }
            servers = aminyxServers(config)
        }
        val ranked = G(servers, aminyxMetricsOf(config))
        Log.i("SmartConnectEngine", "AMINYX_MODE servers=" + ranked.map { it.id })
        if (ranked.isEmpty()) {
            Log.w("SmartConnectEngine", "AMINYX_MODE: no server in the catalog offers aminyx, even after a refresh")
            return false
        }
        // The cycle starts only once at least one server is ranked.
        ConnectCycle.begin()
        // The status is published for every server after the first one.
        var first = true
        for (server in ranked) {
            if (!first) _status.value = ServerStatus(server.name)
            first = false
            val profile = fetchProfile(server, "aminyx") ?: if (paywallBlocked) return false else continue
            for (variant in profileVariants(profile, config)) {
                if (tryProfile(variant, false)) return true
            }
        }
        return false
    }

    /**
     * Returns the full aminyx list when selectAutoServers leaves none of them, so an empty result
     * means the catalog has no aminyx node.
     */
    private suspend fun aminyxServers(config: ServerConfig): List<ProbeRequest> {
        val all = withAminyx(availableServers())
        if (all.isEmpty()) return all
        val filtered = withAminyx(selectAutoServers(config))
        if (filtered.isNotEmpty()) return filtered
        Log.w("SmartConnectEngine", "AMINYX_MODE: every aminyx node is banned (${all.size} of them); " +
            "using them all rather than hiding the beta for the length of a ban")
        return all
    }

    private fun withAminyx(list: List<ProbeRequest>) = list.filter { "aminyx" in it.protocols }

    /**
     * 1800000 ms is 30 minutes. The key looks like "fail_<id>_aminyx".
     */
    private fun aminyxFailCount(name: String) = smartStore.recentCount(1800000L, "fail_${name}_aminyx")

}
