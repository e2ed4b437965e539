/*
 * Connects the VPN for the current network. It chooses servers and transports, fetches each
 * server's profile and builds variants of it, starts each one on a protocol runner and verifies it
 * with the health checker. connect admits one request at a time and hands off to connectLocked.
 * connectLocked runs its phases in a fixed order: exact pick, Aminyx modes, forced transport,
 * cached route, one-time legacy profile, catalog routes, then emergency profiles. All phases share
 * one attempt budget and one set of tried profile ids. On success, acceptProfile fills the
 * active-connection fields and the service's shared state; on failure, tryProfile feeds stats,
 * bans and background reports.
 */
package com.drarirel.app.vpn

import J3.BanSchedule
import J3.TransportFilter
import android.content.Context
import android.os.SystemClock
import android.util.Log
import app.net.networkBucket
import bypass.ConnectionMonitor
import app.vpn.AttemptTrace
import app.vpn.Candidate
import app.vpn.CarrierProvider
import app.vpn.ConnectCycle
import app.vpn.ConnectResult
import app.vpn.ConnectionState
import app.vpn.EmergencyOrder
import app.vpn.NetworkType
import app.vpn.ServerConfig
import app.vpn.ServerUrlRewriter
import app.vpn.SmartConnectDecision
import app.vpn.SmartConnectProbeFunction
import app.vpn.SmartConnectSupplier
import app.vpn.TryProfileFunction
import app.vpn.TunnelRunner
import app.vpn.TunnelStatsSnapshot
import app.vpn.VpnProtocol
import catalog.ConnectionSettings
import catalog.PaywallException
import catalog.ProfileSource
import catalog.ServerTransport
import catalog.VpnConfigRepository
import com.drarirel.app.data.PreparedVpnProfile
import com.drarirel.app.data.VpnTransport
import core.AminyxMode
import core.ConnectStatus
import core.Hysteria2Runner
import core.ServerStatus
import core.StatusMessage
import core.Telemetry
import core.TuicRunner
import core.VpnProfile
import core.canonicalProtocol
import diag.DiagCollector
import diag.DiagLog
import diag.DiagReport
import diag.EngineErrorClassifier
import j4.ProbeTarget
import j4.ProbeTransports
import java.util.Locale
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONArray
import org.json.JSONObject
import probe.ConnectionSession
import probe.ProbeStatus
import probe.ProbeStore
import scoring.ScoreMath
import scoring.rankByScore
import scoring.smartScore
import smart.ProfileStore
import smart.ReconnectStatsStore
import smart.ServerMetrics
import util.isAminyxTransport
import util.isTuicTransport
import util.matchingServers

/**
 * Takes its collaborators at construction. aminyxEnabled and aminyxExplicit are invoked again on
 * each connect and each route check, so a change to either applies to the next call. A null
 * remoteConfigStore leaves the registry's server list unfiltered. connect, disconnect and the
 * network-handoff methods all share the active-connection fields and lastAttempt.
 */
class SmartConnectEngine(
    private val serverRegistry: ConnectionSettings,
    val configRepo: VpnConfigRepository,
    private val healthChecker: ConnectionHealthChecker,
    private val smartStore: ReconnectStatsStore,
    private val appContext: Context,
    private val bypassResolver: ConnectionMonitor,
    private val probeStore: ProbeStore,
    private val carrierProvider: CarrierProvider,
    private val probeOrchestrator: ConnectionSession,
    private val remoteConfigStore: ProfileStore? = null,
    private val aminyxEnabled: () -> Boolean = { false },
    private val aminyxExplicit: () -> Boolean = { true },
) {
    /** Текущий прогресс для UI. */
    private val _status = MutableStateFlow<ConnectStatus>(ConnectStatus.Idle)
    // Read-only view of the progress that attemptProfile, acceptProfile, route rotation, every
    // failure path and disconnect publish.
    val status: StateFlow<ConnectStatus> = _status.asStateFlow()
    // Allows only one connect attempt at a time.
    private val connectMutex = Mutex()
    // Scope used for fire-and-forget reporting jobs.
    private val reportingScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    // Network the active profile was last validated on. needsControlledHandoff compares against
    // it, promoteActiveForNetwork moves it, and disconnect resets it to OTHER.
    @Volatile
    private var activeNetworkType: NetworkType = NetworkType.OTHER

    /** Profile keys rejected for the active session; cleared when a profile is accepted. */
    private val rejectedActiveProfiles = mutableSetOf<String>()
    // Built on first use, which is the first buildDiag call, so nothing is collected until a
    // diagnostic report is needed.
    @Suppress("UNCHECKED_CAST")
    private val diagCollector: DiagCollector by lazy(SmartConnectSupplier(this, 0) as () -> DiagCollector)
    // Built on first use in submitReport, which appends every report body to it before posting.
    @Suppress("UNCHECKED_CAST")
    private val diagLog by lazy(SmartConnectSupplier(this, 1) as () -> DiagLog)

    /** Tunnel runners keyed by protocol name. */
    private val runners: Map<String, TunnelRunner> = buildMap {
        // Each key gets its own runner instance, so the two WireGuard-family keys do not share
        // one.
        put("amneziawg", AmneziaWgRunner(bypassResolver))
        put("wireguard", AmneziaWgRunner(bypassResolver))
        put("vless", VlessRunner())
        // No protocolName value equals this key; only runnerFor reaches it, for profiles whose
        // transport is FAKE_TCP.
        put("wireguard_udp2raw", Udp2RawWgRunner(bypassResolver))
        put("hysteria2", Hysteria2Runner())
        put("tuic", TuicRunner())
        put("aminyx", AminyxRunner())
    }

    // acceptProfile fills these together and disconnect clears them together; only three are
    // exposed through getters.
    private var activeServerId: String? = null
    private var activeProtocolName: String? = null
    private var activeServerName: String? = null
    private var activeProfile: PreparedVpnProfile? = null
    private var activeRunner: TunnelRunner? = null
    /** Most recent server-selection decision, logged and cleared once a profile is accepted. */
    private var lastDecision: SmartConnectDecision? = null
    /**
     * Trace of the most recent attemptProfile.
     * Written elsewhere and read here once into a local, so the engine-error and probe fields of
     * one report come from the same attempt.
     */
    @Volatile
    var lastAttempt: AttemptTrace? = null
        private set

    // The runner of the connect attempt in progress; stopped if the attempt is cancelled.
    @Volatile
    private var connectingRunner: TunnelRunner? = null

    /** Провал этого подключения был упором в paywall. */
    @Volatile
    var paywallBlocked = false
        // Reset at the start of connectLocked and set only by fetchProfile on a paywall answer.
        // Every phase checks it after a null profile, so one paywall ends the whole connect
        // instead of moving on to more servers.
        private set

    // True only while the PREFERRED Aminyx pass runs. During that pass reportFailureIfRemote still
    // stamps and reports an aminyx failure but skips the score penalty and the ban. Both of those
    // are keyed per server, so applying them would also bench the server for the ordinary
    // protocols.
    @Volatile
    private var aminyxPreferredAttempt = false

    // Makes a verified profile the active one and publishes it. connectMs is measured from
    // startMs, the connect's startedAt. connectLocked resets startedAt after a failed PREFERRED
    // Aminyx pass, so only the ordinary pass is counted. Example: started at 10000 ms elapsed and
    // accepted at 12350 ms gives 2350. Only network-sourced profiles update reconnect stats, send
    // a success report and log the pending decision.
    private fun acceptProfile(
        profile: PreparedVpnProfile,
        networkType: NetworkType,
        startMs: Long,
        baseline: DiagReport? = null,
    ) {
        val protocol = protocolName(profile.server.protocol)
        // Uses runnerFor just as attemptProfile does, so the active runner is the same instance
        // that was just started and verified.
        activeRunner = runnerFor(profile)
        activeProfile = profile
        activeNetworkType = networkType
        // A newly accepted profile starts with no rejected keys, so rejectActiveDeadDataPath can
        // reject it once per network.
        rejectedActiveProfiles.clear()
        val server = profile.server
        activeServerId = server.id
        activeProtocolName = protocol
        activeServerName = server.name

        val connectMs = (SystemClock.elapsedRealtime() - startMs).toInt()
        configRepo.recordConnect(networkType, profile, connectMs)
        DrariRelService.setConnectionState(ConnectionState.Connected)
        val serverName = profile.server.name
        // Wall-clock time for display. Durations here use elapsedRealtime instead, which clock
        // changes do not affect.
        DrariRelService._connectedSinceEpochMs.value = System.currentTimeMillis()
        DrariRelService._connectedServerName.value = serverName
        DrariRelService._debugInfo.value = DrariRelService._debugInfo.value.copy(
            true,
            true,
            null,
            "$protocol healthy on ${networkType.name}",
            profile.server.protocol
        )
        _status.value = ServerStatus(serverName = profile.server.name, protocol = profile.server.protocol)

        // Cached, legacy and other non-network profiles skip the stats, the success report and the
        // decision log.
        if (profile.source == ProfileSource.Network) {
            reportSuccess(profile, connectMs, baseline)
            val attCarrier = carrierProvider.currentCarrier()
            // reportFailureIfRemote and selectAutoServers derive the same bucket key, so this
            // success lands next to the failures and rankings for the same network and carrier.
            val bucket = networkBucket(networkType, attCarrier)
            // A success always records score 100, with the connect time as handshakeMs.
            // reportFailureIfRemote records lower scores and no handshake time.
            smartStore.recordResult(
                bucketKey = bucket,
                profileKey = profile.server.id,
                success = true,
                handshakeMs = connectMs,
                score = 100,
                transport = profile.transport,
                operator = attCarrier
            )
            lastDecision?.let { d ->
                Log.i(
                    "SmartConnectDecision",
                    "net=${d.networkType} op=${d.operator ?: "-"} probe=${d.probeUsed} " +
                        "winner=${profile.server.id ?: "-"} connectMs=$connectMs " +
                        "top=[${d.topCandidates.joinToString(";")}]"
                )
            }
            // Cleared so a later success does not log a decision made for an earlier connect. A
            // connect accepted from a non-network source leaves the old decision in place.
            lastDecision = null
        }
        Log.i(
            "SmartConnectEngine",
            "$protocol healthy on ${networkType.name} in ${connectMs}ms " +
                "profile=${profile.id} port=${profile.port} mtu=${profile.mtu}"
        )
    }

    // Builds the per-server metrics function used to rank Aminyx servers. The bucket is computed
    // once here, so every server in one ranking is scored with the carrier read at that moment.
    // Example: working probes at 120 ms and 80 ms plus a failed one at 40 ms give a best RTT of
    // 80. With no working timed probe the RTT is null.
    private fun aminyxMetricsOf(networkType: NetworkType): (ServerConfig) -> ServerMetrics {
        val bucket = networkBucket(networkType, carrierProvider.currentCarrier())
        return { srv ->
            // Lowest round-trip time among working probe results for this server.
            val bestRtt = probeStore.probesFor(networkType, srv.id)
                .filter { r -> r.status == ProbeStatus.Working && r.latencyMs != null }
                .minByOrNull { r -> r.latencyMs!! }?.latencyMs
            smartStore.metricsFor(bucket, srv.id, bestRtt, srv.priority)
        }
    }

    // Starts one profile and verifies it without touching stats or the active fields; the caller
    // records the outcome. Returns HandshakeFailed when no runner exists or the start fails,
    // otherwise the health checker's verdict. lastAttempt is rewritten on every path, so buildDiag
    // reads a trace of this attempt only.
    suspend fun attemptProfile(profile: PreparedVpnProfile): ConnectResult {
        val protocol = protocolName(profile.server.protocol)
        // Cleared first so a message left by an earlier attempt is not copied into this attempt's
        // trace when the start fails.
        DrariRelService.engineError = null
        // Preset for the early return below; it marks the attempt as an engine-start failure with
        // a no-runner reason.
        lastAttempt = AttemptTrace(
            true,
            0L,
            0L,
            null,
            "no runner for $protocol"
        )
        val runner = runnerFor(profile) ?: return ConnectResult.HandshakeFailed
        // Recorded before the start so connect can stop this runner if the coroutine is cancelled
        // mid-attempt.
        connectingRunner = runner
        // The previously active runner and this attempt's runner are both stopped first, so the
        // start begins from a stopped state. When they are the same object it is stopped twice.
        activeRunner?.let { active ->
            stopRunner(active)
        }
        stopRunner(runner)
        Log.i(
            "SmartConnectEngine",
            "ATTEMPT_PROFILE source=${profile.source.name} server=${profile.server.id} " +
                "protocol=$protocol transport=${profile.transport} port=${profile.port} " +
                "mtu=${profile.mtu} uuid=${maskedUuid(profile.server.uuid)} " +
                "emergency=${profile.server.options["emergency"] == "true"}"
        )
        _status.value = ConnectStatus.Connecting("Подключение...")
        DrariRelService.setConnectionState(ConnectionState.Connecting)
        val selectedProto = profile.server.protocol
        DrariRelService.selectedProtocol.value = selectedProto
        // Skipped when no telemetry reporter is set.
        Telemetry.reporter.value?.setKey("vpn_protocol", selectedProto.name)
        DrariRelService._debugInfo.value =
            DrariRelService._debugInfo.value.copy(selectedProtocol = selectedProto)
        DrariRelService._debugInfo.value = DrariRelService._debugInfo.value.copy(
            false,
            true,
            null,
            "trying ${profile.server.name} ($protocol)",
            profile.server.protocol
        )
        // Start time and health-check time are measured separately and stored in the trace;
        // buildDiag adds them for the total.
        val startMs = SystemClock.elapsedRealtime()
        // A start that returns false is reported as HandshakeFailed, and the engine error text,
        // cut to 160 characters, goes into the trace.
        return if (!runner.start(profile.server, appContext)) {
            val failedStartMs = SystemClock.elapsedRealtime() - startMs
            Log.w("SmartConnectEngine", "TIMING attemptProfile runner.start=${failedStartMs}ms failed protocol=$protocol")
            lastAttempt = AttemptTrace(
                true,
                failedStartMs,
                0L,
                null,
                DrariRelService.engineError?.take(160)
            )
            Log.w("SmartConnectEngine", "ENGINE_START_FAILED protocol=$protocol reason=${DrariRelService.engineError}")
            ConnectResult.HandshakeFailed
        } else {
            val runnerStartMs = SystemClock.elapsedRealtime() - startMs
            _status.value = ConnectStatus.Verifying()
            val checkStartMs = SystemClock.elapsedRealtime()
            // The check runs against the started runner using the profile's protocol and
            // transport.
            val result = healthChecker.check(profile.server.protocol, runner, profile.transport)
            val healthCheckMs = SystemClock.elapsedRealtime() - checkStartMs
            // Read immediately after check, so the trace pairs this check with its own probe.
            val probe = healthChecker.lastProbe
            lastAttempt = AttemptTrace(
                false,
                runnerStartMs,
                healthCheckMs,
                probe,
                null
            )
            Log.i(
                "SmartConnectEngine",
                "TIMING attemptProfile runner.start=${runnerStartMs}ms healthCheck=${healthCheckMs}ms " +
                    "result=${result.name} protocol=$protocol server=${profile.server.name}"
            )
            // A non-healthy result is only logged here. Stopping the runner and recording the
            // failure are left to tryProfile.
            if (result != ConnectResult.Healthy) {
                Log.w("SmartConnectEngine", "Tunnel verification failed profile=${profile.id}: ${result.description}")
            }
            result
        }
    }

    // Returns the registry's servers minus what the remote config disables. Disabled ids drop
    // whole servers. Disabled protocols are removed from the primary, fallback and extra protocol
    // lists, and a server whose primary list ends up empty is dropped even if it still has
    // fallbacks. Example: disabling tuic keeps a server with [vless, tuic] as [vless] and drops a
    // server with only [tuic].
    private fun availableServers(): List<ServerConfig> {
        var registry = serverRegistry.servers()
        // Without a remote config store nothing is filtered.
        val remote = remoteConfigStore ?: return registry
        val config = remote.config
        val disabledServers = ProfileStore.normalize(config.value.disabledServerIds).toSet()
        val disabledProtocols = ProfileStore.normalize(config.value.disabledProtocols).toSet()
        // When both disabled lists are empty, the registry is returned as it came.
        if (disabledServers.isNotEmpty() || disabledProtocols.isNotEmpty()) {
            registry = registry
                .filter { server: ServerConfig -> server.id !in disabledServers }
                .map { server: ServerConfig ->
                    if (disabledProtocols.isEmpty()) {
                        server
                    } else {
                        server.copy(
                            protocols = server.protocols.filter { p -> p !in disabledProtocols },
                            fallbackProtocols = server.fallbackProtocols.filter { p -> p !in disabledProtocols },
                            extraProtocols = server.extraProtocols.filter { p -> p !in disabledProtocols }
                        )
                    }
                }
                .filter { server: ServerConfig -> server.protocols.isNotEmpty() }
        }
        return registry
    }

    // Builds the diagnostic report for one attempt from lastAttempt, its probe and freshly
    // collected network info. Returns null if any step throws, so callers must treat the report as
    // optional. A failure's stage and reason come first from the classified engine error, but only
    // when the engine failed to start; otherwise from the probe; otherwise from the result itself.
    private fun buildDiag(profile: PreparedVpnProfile, result: ConnectResult, network: NetworkType): DiagReport? =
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
            // Example: NoTraffic with a started engine and a probe without a stage yields stage
            // traffic. HandshakeFailed from a started engine with no probe stage yields handshake.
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
            // Example: a NoTraffic result whose probe gave no reason yields no_traffic, while an
            // HttpProbeFailed result in the same case yields other.
            val catTimeout = when {
                !failed -> null
                engineCategory != null -> engineCategory.reason
                probe?.reason != null -> probe.reason
                result == ConnectResult.NoTraffic || result == ConnectResult.DeadDataPath -> "no_traffic"
                else -> "other"
            }
            // The first call here creates the lazy collector.
            val net = diagCollector.collect(network)
            // Total time is runner start plus health check. The engine error text is included only
            // when the attempt failed because the engine itself did not start.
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
                profile.server.options["emergency"] == "true",
                if (failed && attempt != null && attempt.engineStartFailed) attempt.engineError else null,
            )
        } catch (e: Exception) {
            Log.w("SmartConnectEngine", "diag build failed: ${e.message}"); null
        }

    // Runs one Aminyx-only pass through the given try callback and returns whether a profile
    // connected. With pickedServer it tries every matching Aminyx server with all its variants.
    // With useDefaults it tries a single variant of the best-ranked server. Otherwise it ranks
    // ban-filtered Aminyx servers, refreshing the catalog if none is cached. Every call passes
    // false as the callback's second argument, and a paywall on any fetch ends the pass at once.
    suspend fun connectAminyxOnly(
        config: NetworkType,
        tryProfile: suspend (PreparedVpnProfile, Boolean) -> Boolean,
        useDefaults: Boolean = false,
        pickedServer: String? = null,
    ): Boolean {
        // Without a registered aminyx runner nothing could start, so the pass fails before any
        // fetch.
        if (runners["aminyx"] == null) {
            Log.w("SmartConnectEngine", "AMINYX_MODE: no Aminyx runner in this build")
            return false
        }
        if (pickedServer != null) {
            // Picked servers come straight from the catalog, so bans do not exclude them.
            val picked = matchingServers(pickedServer, withAminyx(availableServers()))
            Log.i("SmartConnectEngine", "AMINYX_PICKED servers=" + picked.map { it.id })
            // submitReport stamps each report with ConnectCycle.id, and this begin runs in
            // addition to the one in connectLocked.
            ConnectCycle.begin()
            for (server in picked) {
                // A paywall ends the whole pass; any other fetch failure only skips this server.
                val profile = fetchProfile(server, "aminyx") ?: if (paywallBlocked) return false else continue
                for (variant in profileVariants(profile, config)) {
                    if (tryProfile(variant, false)) return true
                }
            }
            return false
        }
        if (useDefaults) {
            val servers = availableServers()
            val metrics = aminyxMetricsOf(config)
            // These candidates are not ban-filtered; the recent-failure check below takes the
            // place of that filter.
            val candidates = withAminyx(servers)
            // No default pick while any aminyx node has failed within the last 30 minutes.
            val chosen =
                if (candidates.any { aminyxFailCount(it.id) > 0 }) emptyList()
                else rankByScore(candidates, metrics).take(3)
            Log.i("SmartConnectEngine", "AMINYX_DEFAULT servers=" + chosen.map { it.id })
            for (server in chosen) {
                val profile = fetchProfile(server, "aminyx") ?: if (paywallBlocked) return false else continue
                // Only the first ordered variant is tried. That is the base profile unless a
                // stored preferred id comes first.
                val variant = profileVariants(profile, config).firstOrNull() ?: continue
                // Returns after the first server whose profile fetched, whatever the result.
                // Lower-ranked servers in the pick are tried only when an earlier fetch fails.
                return tryProfile(variant, false)
            }
            return false
        }
        // Ban-filtered through selectAutoServers, which also bumps the bucket's connect counter
        // and may run a quick probe.
        var servers = aminyxServers(config)
        if (servers.isEmpty()) {
            Log.i("SmartConnectEngine", "AMINYX_MODE: no aminyx node in the cached catalog; refreshing it")
            // A failed refresh is logged and leaves the server list empty, which ends the pass
            // below.
            val refreshed = runCatching { configRepo.refreshCatalog() }
            // A successful refresh replaces the registry's servers, so later phases of this
            // connect also see the new catalog.
            refreshed.onSuccess { serverRegistry.replaceServers(it) }
            refreshed.exceptionOrNull()?.let {
                Log.w("SmartConnectEngine", "AMINYX_MODE: catalog refresh failed: ${it.message}")
            }
            servers = aminyxServers(config)
        }
        val ranked = rankByScore(servers, aminyxMetricsOf(config))
        Log.i("SmartConnectEngine", "AMINYX_MODE servers=" + ranked.map { it.id })
        if (ranked.isEmpty()) {
            Log.w("SmartConnectEngine", "AMINYX_MODE: no server in the catalog offers aminyx, even after a refresh")
            return false
        }
        ConnectCycle.begin()
        // The status is published for every server after the first one.
        var first = true
        // Every variant of every ranked server is tried until one connects, within the callback's
        // attempt budget.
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

    // Returns the Aminyx servers in selectAutoServers order, or all of them when that order keeps
    // none. selectAutoServers falls back to banned servers only when every server is banned.
    // Without this fallback, banned Aminyx nodes would vanish whenever other servers were still
    // eligible. Example: two banned Aminyx nodes and five eligible others give an empty filtered
    // list, so both nodes are returned.
    private suspend fun aminyxServers(config: NetworkType): List<ServerConfig> {
        val all = withAminyx(availableServers())
        if (all.isEmpty()) return all
        val filtered = withAminyx(selectAutoServers(config))
        if (filtered.isNotEmpty()) return filtered
        Log.w("SmartConnectEngine", "AMINYX_MODE: every aminyx node is banned (${all.size} of them); " +
            "using them all rather than hiding the beta for the length of a ban")
        return all
    }

    // Only the primary protocols list counts; a server that lists aminyx only as a fallback is not
    // included.
    private fun withAminyx(list: List<ServerConfig>) = list.filter { "aminyx" in it.protocols }

    // 1800000 ms is 30 minutes. The key matches the failure stamp that reportFailureIfRemote
    // writes for aminyx failures.
    private fun aminyxFailCount(name: String) = smartStore.recentCount(1800000L, "fail_${name}_aminyx")

    // Runs one connect through its phases in order and returns true as soon as a profile is
    // accepted. Every phase and the Aminyx callback share the counters held in the Ref cells. They
    // hold the start time, the attempts used out of six, whether a handshake or any traffic was
    // seen, whether an Aminyx pass came first, and whether emergency profiles may be used. Each
    // failing phase either returns through a Failed status or falls through to the next one.
    suspend fun connectLocked(
        network: NetworkType,
        pick: String?,
        transport: String?,
        exact: Boolean,
    ): Boolean {
        val startedAt = Ref.LongRef()
        startedAt.element = SystemClock.elapsedRealtime()
        val triedProfiles = LinkedHashSet<String>()
        val attempts = Ref.IntRef()
        val handshakeSeen = Ref.BooleanRef()
        val trafficSeen = Ref.BooleanRef()
        val afterAminyx = Ref.BooleanRef()
        val allowEmergency = Ref.BooleanRef()
        // Emergency profiles are allowed unless a later phase clears this; the exact, STRICT and
        // PICKED paths do.
        allowEmergency.element = true
        // Cleared so a paywall hit during an earlier connect does not stop this one.
        paywallBlocked = false
        ConnectCycle.begin()
        val manual = pick != null
        Log.i(TAG, "CONNECT mode=" + (if (manual) "manual:$pick" else "auto") + " network=" + network.name)

        // Exact mode tries only the picked server on the given transport. It never falls back, and
        // it reports Failed when nothing verifies or the pair is not in the catalog.
        if (exact) {
            val server = if (pick != null) matchingServers(pick, availableServers()).firstOrNull() else null
            if (server != null && transport != null) {
                Log.i(TAG, "EXACT server=${server.id} transport=$transport")
                allowEmergency.element = false
                // The runner is looked up by canonical protocol, while the fetch uses the
                // transport string as given.
                if (runners[canonicalProtocol(transport)] != null) {
                    val profile = fetchProfile(server, transport)
                    // A paywall fails the connect at once; any other null profile falls through to
                    // the generic failure below.
                    if (profile == null && paywallBlocked) {
                        return failPaywall(network)
                    }
                    if (profile != null) {
                        for (variant in profileVariants(profile, network)) {
                            if (tryProfile(startedAt, attempts, handshakeSeen, allowEmergency, triedProfiles,
                                    exact, network, trafficSeen, variant)) {
                                return true
                            }
                        }
                    }
                } else {
                    Log.w(TAG, "EXACT: no runner for $transport in this build")
                }
                // Reached when every variant failed, when the profile was null without a paywall,
                // or when no runner exists.
                DrariRelService.setConnectionState(ConnectionState.Failed)
                _status.value = ConnectStatus.Failed(
                    server.name + ": " + transport + " \u043d\u0435 \u043f\u043e\u0434\u043a\u043b\u044e\u0447\u0438\u043b\u0441\u044f"
                )
                return false
            }
            // Reached when no pick or transport was given, or when the pick matches no catalog
            // server.
            Log.w(TAG, "EXACT refused: server=$pick transport=$transport not in the catalog")
            DrariRelService.setConnectionState(ConnectionState.Failed)
            _status.value = ConnectStatus.Failed(
                "\u041d\u0435\u0442 \u0442\u0430\u043a\u043e\u0439 \u0441\u0442\u0440\u043e\u043a\u0438 \u0438\u043b\u0438 \u0442\u0440\u0430\u043d\u0441\u043f\u043e\u0440\u0442\u0430"
            )
            return false
        }

        // Mode choice, for example: enabled and explicit gives STRICT, even for a manual pick.
        // Enabled but not explicit gives PREFERRED for auto and OFF for a manual pick. A manual
        // pick with an aminyx transport overrides either with PICKED.
        val aminyxOn = aminyxEnabled()
        val aminyxExplicitOn = aminyxExplicit()
        val forcedAminyx = transport != null && canonicalProtocol(transport) == "aminyx"
        var mode = AminyxMode.OFF
        if (aminyxOn) {
            if (aminyxExplicitOn) {
                mode = AminyxMode.STRICT
            } else if (!manual) {
                mode = AminyxMode.PREFERRED
            }
        }
        // A manual pick with the Aminyx transport is the picked mode, explicit or not.
        if (aminyxOn && manual && forcedAminyx) {
            mode = AminyxMode.PICKED
        }

        // The Aminyx passes try profiles through connectLocked's tryProfile, bound to the cells
        // above.
        @Suppress("UNCHECKED_CAST")
        val aminyxTry = TryProfileFunction(startedAt, attempts, handshakeSeen, allowEmergency, triedProfiles,
            exact, this, network, trafficSeen) as suspend (PreparedVpnProfile, Boolean) -> Boolean

        // PREFERRED tries the Aminyx defaults first, then continues with the ordinary phases.
        if (mode == AminyxMode.PREFERRED) {
            aminyxPreferredAttempt = true
            // try/finally clears the flag even if the pass throws or is cancelled, so later
            // failures are penalized normally.
            val connected = try {
                connectAminyxOnly(network, aminyxTry, true)
            } finally {
                aminyxPreferredAttempt = false
            }
            if (connected) {
                return true
            }
            if (paywallBlocked) {
                return failPaywall(network)
            }
            Log.w(TAG, "AMINYX_DEFAULT: no Aminyx server verified; continuing with the ordinary protocols")
            // Tells the ordinary phases to skip the legacy profile and to put Reality TCP and TUIC
            // routes first.
            afterAminyx.element = true
            // The ordinary pass gets the full budget of six attempts and its own connect timer.
            // triedProfiles is kept, so Aminyx profiles are not retried.
            attempts.element = 0
            startedAt.element = SystemClock.elapsedRealtime()
        }

        // PICKED runs only the picked server over Aminyx. It never falls back to other protocols
        // or to emergency profiles.
        if (mode == AminyxMode.PICKED) {
            allowEmergency.element = false
            val connected = connectAminyxOnly(network, aminyxTry, pickedServer = pick)
            if (connected) {
                return true
            }
            if (paywallBlocked) {
                return failPaywall(network)
            }
            Log.w(TAG, "AMINYX_PICKED: $pick did not connect over Aminyx")
            DrariRelService.setConnectionState(ConnectionState.Failed)
            _status.value = ConnectStatus.Failed(
                "\u0421\u0435\u0440\u0432\u0435\u0440 \u043d\u0435 \u043e\u0442\u0432\u0435\u0442\u0438\u043b. \u0412\u044b\u0431\u0435\u0440\u0438\u0442\u0435 \u0434\u0440\u0443\u0433\u043e\u0439 \u0441\u0435\u0440\u0432\u0435\u0440 \u0438\u043b\u0438 \u00ab\u0410\u0432\u0442\u043e\u00bb"
            )
            return false
        }

        // STRICT allows only Aminyx; if no server verifies, the connect stays failed rather than
        // trying another protocol.
        if (mode == AminyxMode.STRICT) {
            allowEmergency.element = false
            val connected = connectAminyxOnly(network, aminyxTry)
            if (connected) {
                return true
            }
            if (paywallBlocked) {
                return failPaywall(network)
            }
            Log.w(TAG, "AMINYX_MODE: no Aminyx server verified; staying disconnected")
            DrariRelService.setConnectionState(ConnectionState.Failed)
            val debugInfo = DrariRelService._debugInfo
            debugInfo.value = debugInfo.value.let { it.copy(lastFailure = "AMINYX_MODE") }
            _status.value = ConnectStatus.Failed(
                "Aminyx (\u0431\u0435\u0442\u0430): \u043d\u0438 \u043e\u0434\u0438\u043d \u0441\u0435\u0440\u0432\u0435\u0440 \u043d\u0435 \u043e\u0442\u0432\u0435\u0442\u0438\u043b. \u0412\u044b\u043a\u043b\u044e\u0447\u0438\u0442\u0435 \u0431\u0435\u0442\u0443, \u0447\u0442\u043e\u0431\u044b \u043f\u043e\u0434\u043a\u043b\u044e\u0447\u0438\u0442\u044c\u0441\u044f \u043e\u0431\u044b\u0447\u043d\u044b\u043c \u0441\u043f\u043e\u0441\u043e\u0431\u043e\u043c"
            )
            return false
        }

        // The forced-transport phase applies to a manual pick that comes with a transport, once no
        // exact or Aminyx mode has ended the connect.
        if (transport != null && pick != null) {
            val server = matchingServers(pick, availableServers()).firstOrNull()
            if (server != null) {
                // The forced transport first, then the server's own order.
                val order = (listOf(transport) + server.transportOrder.ifEmpty { server.transports }).distinct()
                // Example: transport tuic on a server ordered [vless, tuic, hysteria2] gives
                // [tuic, vless, hysteria2].
                Log.i(TAG, "FORCED transport=$transport server=${server.id} order=$order")
                for (forcedTransport in order) {
                    // Same budget as every other phase; six attempts across all transports end the
                    // loop.
                    if (attempts.element >= 6) break
                    // A transport is skipped when the server does not list it, when it is aminyx
                    // without explicit opt-in, or when no runner handles it.
                    if (!server.transports.contains(forcedTransport) ||
                        !protocolAllowed(forcedTransport) ||
                        runners[canonicalProtocol(forcedTransport)] == null
                    ) {
                        continue
                    }
                    val profile = fetchProfile(server, forcedTransport)
                    if (profile == null) {
                        // A paywall stops the loop, and the check after the loop turns it into a
                        // paywall failure.
                        if (paywallBlocked) break
                        continue
                    }
                    for (variant in profileVariants(profile, network)) {
                        if (tryProfile(startedAt, attempts, handshakeSeen, allowEmergency, triedProfiles,
                                exact, network, trafficSeen, variant)) {
                            return true
                        }
                        if (attempts.element >= 6) break
                    }
                }
                if (paywallBlocked) {
                    return failPaywall(network)
                }
                // Emergency profiles are tried next, then the connect fails with the given
                // reasons.
                return emergencyThenFail(
                    attempts, network, trafficSeen, handshakeSeen, startedAt, allowEmergency, triedProfiles, exact,
                    "manual_forced_transports_failed:$pick",
                    "\u0421\u0435\u0440\u0432\u0435\u0440 \u043d\u0435\u0434\u043e\u0441\u0442\u0443\u043f\u0435\u043d",
                    "Picked $pick: all transports failed on ${network.name}",
                    "all server transports failed",
                )
            }
            // manual stays true, so the cached, legacy and catalog phases below still honor the
            // pick.
            Log.w(TAG, "FORCED pick=$pick not in online registry \u2014 continuing as auto")
        }

        // Cached routes on Wi-Fi and cellular must stay on the preferred ingress.
        val restrictIngress = network == NetworkType.CELLULAR || network == NetworkType.WIFI
        // The stored profile last validated for this network; it is tried before any fetch.
        val cached = configRepo.cachedProfile(network)
        if (cached != null) {
            // Server ids are compared ignoring case.
            if (manual && !cached.server.id.equals(pick, ignoreCase = true)) {
                Log.i(TAG, "PHASE_CACHED skip: manual pick=$pick != cached server=${cached.server.id}")
            } else {
                var skipAfterAminyx = false
                // After a failed Aminyx pass, only a cached VLESS Reality TCP profile or a TUIC
                // profile is reused. A cached AmneziaWG route, for example, is skipped here but
                // can still come back in the catalog phase.
                if (afterAminyx.element) {
                    val canonical = protocolName(cached.server.protocol)
                    val variantName = cached.transport.name
                    if ((canonical != "vless" || variantName != "TCP_REALITY") && canonical != "tuic") {
                        Log.i(TAG, "PHASE_CACHED skip after Aminyx: ${cached.transport} is not Reality TCP/TUIC")
                        skipAfterAminyx = true
                    }
                }
                if (!skipAfterAminyx) {
                    // On networks other than Wi-Fi and cellular every cached route is tried. On
                    // Wi-Fi and cellular only a route still on the preferred ingress is tried.
                    if (!restrictIngress || configRepo.isOnPreferredIngress(network, cached)) {
                        Log.i(TAG, "PHASE_CACHED try ${network.name} profile=${cached.id} protocol=" +
                            protocolName(cached.server.protocol))
                        // Passing cached=true makes a failure mark this profile rejected for the
                        // network.
                        if (tryProfile(startedAt, attempts, handshakeSeen, allowEmergency, triedProfiles,
                                exact, network, trafficSeen, cached, true)) {
                            return true
                        }
                    } else {
                        // An off-ingress route is removed from the cache, not just skipped, so it
                        // is not offered again on this network.
                        Log.w(TAG, "PHASE_CACHED skip stale (off-ingress) ${network.name} profile=${cached.id}")
                        val protocolKey = VpnConfigRepository.protocolKey(cached.server.protocol)
                        configRepo.removeCached(network, cached.id, protocolKey)
                        Log.w("VpnConfigRepository",
                            "Removed stale ${network.name} cached route outside preferred ingress")
                    }
                }
            }
        }

        // The legacy profile is considered only for auto connects that did not start with an
        // Aminyx pass.
        if (!manual && !afterAminyx.element) {
            // A saved legacy profile is claimed once, then never offered again.
            val legacyFile = configRepo.profileFile("amneziawg")
            var legacy: PreparedVpnProfile? = null
            // A missing or empty file leaves the handled flag untouched, so a later non-empty file
            // can still be claimed.
            if (legacyFile.isFile && legacyFile.length() != 0L) {
                val prefs = configRepo.prefsStore.prefs
                if (!prefs.getBoolean("legacy_profile_handled", false)) {
                    // The flag is stored before the file is read, so a legacy file that fails to
                    // read or validate is never tried again.
                    prefs.edit().putBoolean("legacy_profile_handled", true).apply()
                    // Any exception while reading, validating or converting is logged and leaves
                    // legacy null.
                    try {
                        val config = legacyFile.readText(Charsets.UTF_8)
                        val storedProtocol = configRepo.storedProtocol("amneziawg")
                        VpnConfigRepository.validateConfig(config, storedProtocol)
                        val candidate = VpnConfigRepository.toCandidate(
                            VpnProfile("legacy-active", "Saved AmneziaWG", config,
                                VpnConfigRepository.parseProtocol(storedProtocol), emptyMap()),
                            ProfileSource.LocalFallback,
                        )
                        Log.i("VpnConfigRepository",
                            "Claimed legacy active profile for one validated migration id=" + candidate.id)
                        legacy = candidate
                    } catch (e: Exception) {
                        Log.w("VpnConfigRepository", "Ignoring invalid legacy active profile: " + e.message)
                    }
                }
            }
            if (legacy != null) {
                // Unlike in the cached phase, an off-ingress legacy profile is only skipped;
                // nothing is removed.
                if (restrictIngress && !configRepo.isOnPreferredIngress(network, legacy)) {
                    Log.w(TAG, "PHASE_LEGACY skip stale (off-ingress) ${network.name}")
                } else {
                    Log.i(TAG, "PHASE_LEGACY try one legacy profile=${legacy.id} protocol=" +
                        protocolName(legacy.server.protocol))
                    if (tryProfile(startedAt, attempts, handshakeSeen, allowEmergency, triedProfiles,
                            exact, network, trafficSeen, legacy)) {
                        return true
                    }
                }
            }
        }

        // A manual pick tries every catalog server matching it and ignores bans. Auto uses the
        // ban-filtered, score-ordered list from selectAutoServers.
        val catalogServers = availableServers()
        val servers = if (manual) {
            // manual means pick is non-null, so the assertion cannot fail here.
            matchingServers(pick!!, catalogServers)
        } else {
            selectAutoServers(network)
        }
        if (manual && servers.isEmpty()) {
            Log.w(TAG, "PHASE_NETWORK manual pick=$pick not in online registry")
        }
        val cellular = network == NetworkType.CELLULAR
        // One route per transport in each server's transportOrder, except Aminyx transports, which
        // only the Aminyx passes use.
        var routes: List<ServerTransport> = servers.flatMap { server ->
            server.transportOrder.filterNot { isAminyxTransport(it) }.map { ServerTransport(server, it) }
        }
        if (cellular) {
            // A stable sort by each route's position in its own server's order interleaves the
            // servers. Example: A [x, y] and B [z, w] become A/x, B/z, A/y, B/w, so every server's
            // first choice comes before any second choice.
            routes = routes.sortedWith(compareBy { it.server.transportOrder.indexOf(it.transport) })
        }
        if (afterAminyx.element) {
            // Puts up to two Reality TCP routes first, then up to two TUIC routes, then the rest
            // in their prior order.
            val reality = routes.filter {
                it.transport.trim().lowercase(Locale.ROOT) == "xray_reality_tcp"
            }.take(2)
            val tuic = routes.filter { isTuicTransport(it.transport) }
            val head = reality + tuic.take(2)
            routes = head + routes.filter { it !in head }
        }
        if (afterAminyx.element) {
            Log.i(TAG, "PHASE_NETWORK after Aminyx: Reality TCP, then TUIC, then the rest")
        }
        Log.i(TAG, "PHASE_NETWORK try=" + routes.map { it.server.id + "/" + it.transport })

        // Tracks the previous route's server, so the status names a new server only when the loop
        // moves on to it.
        var lastServerId: String? = null
        for (route in routes) {
            if (attempts.element >= 6) break
            val server = route.server
            val routeTransport = route.transport
            // Same skip rules as the forced-transport phase; a missing runner is also logged.
            if (!server.transports.contains(routeTransport) || !protocolAllowed(routeTransport)) continue
            val canonical = canonicalProtocol(routeTransport)
            if (runners[canonical] == null) {
                Log.w(TAG, "No runner for protocol=$routeTransport (canonical=$canonical); skipping")
                continue
            }
            if (lastServerId != null && lastServerId != server.id) {
                _status.value = ServerStatus(server.name)
            }
            lastServerId = server.id
            val profile = fetchProfile(server, routeTransport)
            if (profile == null) {
                if (paywallBlocked) break
                continue
            }
            // Tries up to five variants of each profile and stops when the shared budget runs out.
            for (variant in profileVariants(profile, network)) {
                if (tryProfile(startedAt, attempts, handshakeSeen, allowEmergency, triedProfiles,
                        exact, network, trafficSeen, variant)) {
                    return true
                }
                if (attempts.element >= 6) break
            }
        }
        if (paywallBlocked) {
            return failPaywall(network)
        }
        // The reason ends up in the debug info's lastFailure and in the emergency log line.
        val reason = if (manual) "manual_network_path_failed:$pick" else "all_network_paths_failed"
        return emergencyThenFail(
            attempts, network, trafficSeen, handshakeSeen, startedAt, allowEmergency, triedProfiles, exact,
            reason,
            "\u0412\u0441\u0435 \u0441\u0435\u0440\u0432\u0435\u0440\u044b \u043d\u0435\u0434\u043e\u0441\u0442\u0443\u043f\u043d\u044b",
            "All validated routes failed on ${network.name}",
            "all failed",
        )
    }

    /**
     * The server's profile for [transport] as a variant to try, or null when there is none. The
     * backend's paywall answer sets paywallBlocked; any other failed fetch is reported.
     */
    private suspend fun fetchProfile(server: ServerConfig, transport: String): PreparedVpnProfile? {
        // Start time for the duration that a fetch-failure report carries.
        val startMs = SystemClock.elapsedRealtime()
        return try {
            // The fetched profile is converted with ProfileSource.Network. The source later
            // decides whether stats and reports are recorded for it.
            configRepo.toVariant(configRepo.fetchServerProfile(server, transport), ProfileSource.Network)
        } catch (e: PaywallException) {
            Log.w(TAG, "PAYWALL server=${server.id} transport=$transport")
            paywallBlocked = true
            null
        } catch (e: CancellationException) {
            // Rethrown so a cancelled connect ends instead of being reported as a failed fetch.
            throw e
        } catch (e: Exception) {
            Log.w(TAG, "PROFILE_FETCH_FAILED server=${server.id} transport=$transport: ${e.message}")
            // The endpoint id is server/transport and the region is the server's flag; the report
            // is sent in the background.
            recordConfigFetchFailure("${server.id}/$transport", server.flag, e, SystemClock.elapsedRealtime() - startMs)
            null
        }
    }

    /**
     * Tries one profile within the shared budget of 6 attempts; a profile already tried in this
     * connect is skipped. A healthy profile is accepted. A failed one is reported, its runner is
     * stopped, a failed cached route is rejected, and the route rotates after a short cooldown.
     */
    private suspend fun tryProfile(
        startedAt: Ref.LongRef,
        attempts: Ref.IntRef,
        handshakeSeen: Ref.BooleanRef,
        allowEmergency: Ref.BooleanRef,
        triedProfiles: MutableSet<String>,
        exact: Boolean,
        network: NetworkType,
        trafficSeen: Ref.BooleanRef,
        profile: PreparedVpnProfile,
        cached: Boolean = false,
    ): Boolean {
        // add returns false for an id already present, so the duplicate check and the recording
        // happen in one step. A skipped profile uses none of the budget.
        if (attempts.element >= 6 || !triedProfiles.add(profile.id)) return false
        attempts.element++
        val result = attemptProfile(profile)
        // Read right after attemptProfile has rewritten it, so the flags below describe this
        // attempt.
        val attempt = lastAttempt
        // A handshake counts as seen once an engine started and the result was anything but
        // HandshakeFailed, for example NoTraffic.
        if (attempt != null && !attempt.engineStartFailed && result != ConnectResult.HandshakeFailed) {
            handshakeSeen.element = true
        }
        // Any byte received by the probe marks traffic as seen; the final failure log reports both
        // flags.
        if ((attempt?.probe?.bytesReceived ?: 0L) > 0L) trafficSeen.element = true
        // Built before the outcome branches, so success and failure reports carry the same
        // details.
        val report = buildDiag(profile, result, network)
        if (result == ConnectResult.Healthy) {
            acceptProfile(profile, network, startedAt.element, report)
            return true
        }
        Log.w(TAG, "ATTEMPT_FAILED #${attempts.element} profile=${profile.id} result=${result.name} " +
            "exact=$exact emergency=${allowEmergency.element}")
        recordAttempt(profile, result, report)
        reportFailureIfRemote(profile, result, network, report)
        // Stopped here because attemptProfile leaves a failed runner running after returning its
        // verdict.
        stopRunnerForProfile(profile)
        // Only cached routes are marked rejected on failure; other profiles are not.
        if (cached) configRepo.markRejected(network, profile)
        // No rotation message and no cooldown after the sixth attempt, since no further attempt
        // follows under this budget.
        if (attempts.element < 6) {
            showRouteRotation(network, profile)
            delay(ROUTE_ROTATION_COOLDOWN_MS)
        }
        return false
    }

    // Ends the connect as Failed with a subscription message and the PAYWALL marker. Returns false
    // so callers can return its result directly.
    private fun failPaywall(network: NetworkType): Boolean {
        Log.w(TAG, "PAYWALL: connect stopped on ${network.name}")
        DrariRelService.setConnectionState(ConnectionState.Failed)
        DrariRelService._debugInfo.value = DrariRelService._debugInfo.value.copy(lastFailure = "PAYWALL")
        _status.value = ConnectStatus.Failed(
            "\u041d\u0443\u0436\u043d\u0430 \u043f\u043e\u0434\u043f\u0438\u0441\u043a\u0430, \u0447\u0442\u043e\u0431\u044b \u043f\u043e\u0434\u043a\u043b\u044e\u0447\u0438\u0442\u044c\u0441\u044f \u043a \u044d\u0442\u043e\u043c\u0443 \u0441\u0435\u0440\u0432\u0435\u0440\u0443"
        )
        return false
    }

    /**
     * Last resort once every route failed: up to EMERGENCY_ATTEMPT_BUDGET emergency profiles, each
     * attempt taking the first untried candidate its filter lets through; then Failed.
     */
    private suspend fun emergencyThenFail(
        attempts: Ref.IntRef,
        network: NetworkType,
        trafficSeen: Ref.BooleanRef,
        handshakeSeen: Ref.BooleanRef,
        startedAt: Ref.LongRef,
        allowEmergency: Ref.BooleanRef,
        triedProfiles: MutableSet<String>,
        exact: Boolean,
        reason: String,
        uiMessage: String,
        logMessage: String,
        shortReason: String,
    ): Boolean {
        // Skipped when the connect is exact or when an earlier phase cleared allowEmergency.
        if (allowEmergency.element && !exact) {
            // A failed emergency fetch leaves no candidates, so the connect falls straight through
            // to Failed.
            val candidates = try {
                configRepo.fetchEmergencyProfiles().map { configRepo.toVariant(it, ProfileSource.Network) }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Log.w(TAG, "EMERGENCY: fetch failed: ${e.message}")
                emptyList()
            }.filter { it.id !in triedProfiles && runners[protocolName(it.server.protocol)] != null }
            val ordered = orderEmergencyCandidates(candidates, network, true)
            Log.w(TAG, "EMERGENCY reason=$reason candidates=" + ordered.map { it.id })
            // The emergency phase has its own budget instead of the 6 attempts already used.
            attempts.element = 0
            // At most three passes. tryProfile records each tried id, so each pass takes the next
            // untried candidate that its filter accepts.
            for (attempt in 0 until EMERGENCY_ATTEMPT_BUDGET) {
                val accepts = SmartConnectProbeFunction(attempt)
                // A pass whose filter accepts no untried candidate is used up without a try.
                val candidate = ordered.firstOrNull { it.id !in triedProfiles && accepts(it.transport.name) == true }
                    ?: continue
                if (tryProfile(startedAt, attempts, handshakeSeen, allowEmergency, triedProfiles,
                        exact, network, trafficSeen, candidate)) {
                    return true
                }
            }
        }
        // Elapsed time runs from the last reset of startedAt, so after a PREFERRED Aminyx pass it
        // covers only the ordinary pass.
        Log.w(TAG, "$logMessage: $shortReason handshakeSeen=${handshakeSeen.element} " +
            "trafficSeen=${trafficSeen.element} elapsedMs=${SystemClock.elapsedRealtime() - startedAt.element}")
        DrariRelService.setConnectionState(ConnectionState.Failed)
        DrariRelService._debugInfo.value = DrariRelService._debugInfo.value.copy(lastFailure = reason)
        _status.value = ConnectStatus.Failed(uiMessage)
        return false
    }

    // The three submit wrappers differ only in kind and payload: attempt and failure carry the
    // result name, and success carries the connect time.
    private suspend fun submitAttempt(variant: PreparedVpnProfile, result: ConnectResult, report: DiagReport?) =
        submitReport("attempt", variant, report, JSONObject().put("result", result.name))

    private suspend fun submitFailure(variant: PreparedVpnProfile, result: ConnectResult, report: DiagReport?) =
        submitReport("failure", variant, report, JSONObject().put("result", result.name))

    private suspend fun submitSuccess(variant: PreparedVpnProfile, elapsedMs: Int, report: DiagReport?) =
        submitReport("success", variant, report, JSONObject().put("connect_ms", elapsedMs))

    // The error field falls back to the exception's class name when the exception has no message.
    private suspend fun submitConfigFetchFailure(endpointId: String, region: String, error: Exception, durationMs: Long) =
        submitReport(
            "config_fetch_failure", null, null,
            JSONObject().put("endpoint_id", endpointId).put("region", region)
                .put("error", error.message ?: error.javaClass.simpleName).put("duration_ms", durationMs)
        )

    /** Appends the report to the local DiagLog and posts it to the backend's report intake. */
    private suspend fun submitReport(kind: String, variant: PreparedVpnProfile?, report: DiagReport?, body: JSONObject) {
        // cycle_id ties together every report from the same connect cycle.
        body.put("kind", kind).put("cycle_id", ConnectCycle.id)
        variant?.let {
            body.put("server_id", it.server.id).put("profile_id", it.id).put("protocol", protocolName(it.server.protocol))
        }
        report?.let { body.put("diag", it.toJson()) }
        // Appended locally before posting, so a failed post still leaves the body in DiagLog.
        diagLog.append(body.toString())
        try {
            configRepo.postReport(body)
        } catch (e: Exception) {
            // A failed post is only logged; nothing retries it.
            Log.w(TAG, "report submit failed: ${e.message}")
        }
    }

    // Keeps only the first and last four characters of the first UUID found in [s].
    private fun maskedUuid(s: String): String {
        // Only the first UUID-shaped run in the text is masked; if there is none, the result is a
        // dash.
        val m = Regex(
            "[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}"
        ).find(s) ?: return "-"
        val full = m.value
        // Example: aaaabbbb-cccc-dddd-eeee-ffff00001111 becomes aaaa…1111.
        return "${full.substring(0, 4)}\u2026${full.substring(full.length - 4)}"
    }

    /**
     * Cellular-only emergency ordering for enumerated candidates.
     */
    private fun orderEmergencyCandidates(
        candidates: List<PreparedVpnProfile>,
        network: NetworkType,
        emergency: Boolean
    ): List<PreparedVpnProfile> {
        var ordered = candidates
        // On non-cellular networks, or when emergency is false, the fetched order is kept.
        if (network == NetworkType.CELLULAR && emergency) {
            Log.w("SmartConnectEngine", "EMERGENCY_ORDER cellular VLESS failed; order=XHTTP > AmneziaWG > embedded Reality")
            ordered = ordered.sortedWith(EmergencyOrder())
        }
        return ordered
    }

    // Dedupes by profile id, keeping the first. Moves the network's stored preferred id to the
    // front when it is present, then caps the list. Example: ids a, b, c, d, e, f with preferred d
    // give d, a, b, c, e, and f is dropped. Without a preferred id the base profile stays first.
    private fun orderedVariants(variants: List<PreparedVpnProfile>, serverConfig: NetworkType): List<PreparedVpnProfile> {
        val unique = variants.distinctBy { it.id }
        val preferred = smartStore.snapshotFor(serverConfig)?.preferredId
        val baseIds = unique.map { it.id }
        val ids = if (preferred != null && preferred in baseIds) {
            listOf(preferred) + baseIds.filter { it != preferred }
        } else baseIds
        val ordered = ids.mapNotNull { id -> unique.firstOrNull { it.id == id } }
        // At most five variants are tried.
        return ordered.take(MAX_VARIANTS_PER_ROUTE)
    }

    // Builds a target for the quick probe in selectAutoServers from the first transport the probe
    // supports; null leaves the server out of the probe. On cellular the transports are first
    // reordered with TransportFilter. The target carries a new ServerConfig built from the
    // server's id, name, address, flag and transports, together with the chosen transport.
    private fun probeTargetFor(request: ServerConfig, network: NetworkType): ProbeTarget? {
        val rawTransports = request.transports
        val transports = if (network == NetworkType.CELLULAR) {
            rawTransports.sortedWith(TransportFilter(3))
        } else {
            rawTransports
        }

        // Pick the first transport the probe supports; none means no probe target.
        val host = transports.firstOrNull { it in ProbeTransports.supported } ?: return null
        val profile = ServerConfig(
            request.id,
            request.name,
            request.address,
            host,
            request.flag,
            "",
            null,
            null,
            request.transports
        )
        return ProbeTarget(profile, host)
    }

    // Expands one fetched profile into variants to try, with the base profile first. VLESS uses
    // route_options, a JSON array of objects with port, sni, service_name and path. It falls back
    // to plain port_options when that yields nothing. Other protocols get one variant per
    // alternate Endpoint port and one per alternate MTU, each changing only that value.
    // orderedVariants then dedupes, applies the stored preference and keeps at most five.
    private fun profileVariants(x: PreparedVpnProfile, serverConfig: NetworkType): List<PreparedVpnProfile> {
        // port_options is comma-separated and entries that are not integers are dropped; for
        // example, "443, 8443,x" gives 443 and 8443.
        val ports = x.server.options["port_options"]
            ?.split(",")
            ?.mapNotNull { it.trim().toIntOrNull() }
            .orEmpty()

        val list = mutableListOf(x) // Include base profile

        if (x.server.protocol == VpnProtocol.VLESS) {
            val mapping = x.server.options["route_options"]
            val configText = x.server.configText

            val portors: List<String> = if (!mapping.isNullOrBlank()) {
                val array = try {
                    // Malformed JSON is treated like an absent mapping.
                    JSONArray(mapping)
                } catch (se: Exception) {
                    null
                }
                if (array != null) {
                    val extracted = ArrayList<String>()
                    for (i in 0 until array.length()) {
                        val item = array.optJSONObject(i)
                        if (item != null) {
                            val port = item.optInt("port", 0)
                            // Entries without a positive port, or with the base profile's port,
                            // are skipped. A profile without a port accepts any positive one.
                            if (port > 0 && (x.port == null || port != x.port)) {
                                val sniStr = item.optString("sni").takeIf { !it.isBlank() }
                                val serviceNameStr = item.optString("service_name").takeIf { !it.isBlank() }
                                val pathStr = item.optString("path").takeIf { !it.isBlank() }
                                val mutated = ServerUrlRewriter.rewrite(
                                    configText, port, sniStr, serviceNameStr, pathStr
                                )
                                // A rewrite that leaves the text unchanged adds nothing.
                                if (mutated != configText) {
                                    extracted.add(mutated)
                                }
                            }
                        }
                    }
                    // Entries that rewrite to the same text are kept once.
                    extracted.distinct()
                } else {
                    emptyList()
                }
            } else {
                emptyList()
            }

            // Route entries take precedence; plain port variants are built only when the mapping
            // produced none.
            val finalPortors: List<String> = if (portors.isNotEmpty()) {
                portors
            } else {
                // Fallback to plain port variants if no usable route mapping is present
                ports.distinct().filter { it != x.port }.map { port ->
                    ServerUrlRewriter.rewrite(configText, port, null, null, null)
                }.filter { it != configText }
            }

            for (newConfig in finalPortors) {
                val modified = x.server.copy(configText = newConfig)
                // Each variant is built with the base profile's source.
                list.add(configRepo.toVariant(modified, x.source))
            }
            return orderedVariants(list, serverConfig)
        }

        // Endpoint host:port variants
        val endpointVariants = ports.filter { it != x.port }.map { port ->
            x.server.copy(configText = rewriteEndpointPort(x.server.configText, port))
        }
        for (modified in endpointVariants) {
            list.add(configRepo.toVariant(modified, x.source))
        }
        // MTU variants
        val mtus = x.server.options["mtu_options"]
            ?.split(",")
            ?.mapNotNull { it.trim().toIntOrNull() }
            .orEmpty()
        // Example: mtu_options "1280,1420" with a base MTU of 1420 adds one variant with MTU 1280.
        val mtuVariants = mtus.filter { it != x.mtu }.map { mtu ->
            x.server.copy(configText = rewriteMtu(x.server.configText, mtu))
        }
        for (modified in mtuVariants) {
            list.add(configRepo.toVariant(modified, x.source))
        }
        return orderedVariants(list, serverConfig)
    }

    // Aminyx routes pass only when both the toggle and explicit opt-in are on; every other
    // protocol always passes.
    private fun protocolAllowed(rawProtocol: String): Boolean {
        val explicitAllowed = aminyxEnabled() && aminyxExplicit()
        return canonicalProtocol(rawProtocol) != "aminyx" || explicitAllowed
    }

    // The names match the keys of the runners map, so this is also the runner lookup key.
    fun protocolName(protocol: VpnProtocol): String = when (protocol) {
        VpnProtocol.WireGuard -> "wireguard"
        VpnProtocol.AmneziaWG -> "amneziawg"
        VpnProtocol.VLESS -> "vless"
        VpnProtocol.Hysteria2 -> "hysteria2"
        VpnProtocol.TUIC -> "tuic"
        VpnProtocol.Aminyx -> "aminyx"
    }

    // Any name whose canonical form is not listed maps to WireGuard.
    private fun protocolNameToVpnProtocol(name: String): VpnProtocol = when (canonicalProtocol(name)) {
        "vless" -> VpnProtocol.VLESS
        "amneziawg" -> VpnProtocol.AmneziaWG
        "hysteria2" -> VpnProtocol.Hysteria2
        "tuic" -> VpnProtocol.TUIC
        "aminyx" -> VpnProtocol.Aminyx
        else -> VpnProtocol.WireGuard
    }

    /**
     * Non-blocking reporting on [reportingScope].
     */
    private fun recordAttempt(
        variant: PreparedVpnProfile,
        result: ConnectResult,
        report: DiagReport?
    ) {
        // reportingScope runs on a SupervisorJob, so one failed report job does not cancel the
        // others.
        reportingScope.launch { submitAttempt(variant, result, report) }
    }

    private fun recordConfigFetchFailure(
        endpointId: String,
        region: String,
        error: Exception,
        durationMs: Long
    ) {
        // Runs in the background, so reporting never delays the next fetch.
        reportingScope.launch { submitConfigFetchFailure(endpointId, region, error, durationMs) }
    }

    /**
     * Failure handling for network-sourced variants: stamps the failure, reports it,
     * records a health penalty and bans the server for the bucket when it keeps failing.
     */
    private fun reportFailureIfRemote(
        variant: PreparedVpnProfile,
        result: ConnectResult,
        network: NetworkType,
        report: DiagReport? = null
    ) {
        // Cached, legacy and other non-network profiles get no stamp, no report, no penalty and no
        // ban.
        if (variant.source != ProfileSource.Network) return
        val profile = variant.server
        val serverId = profile.id
        val protocol = protocolName(profile.protocol)
        // Failure stamp for this server and protocol, kept for 30 minutes.
        smartStore.stamp(1_800_000L, "fail_${serverId}_$protocol")
        reportingScope.launch { submitFailure(variant, result, report) }
        // During the PREFERRED Aminyx pass the failure is stamped and reported but not scored; see
        // aminyxPreferredAttempt.
        if (aminyxPreferredAttempt && protocolName(variant.server.protocol) == "aminyx") return

        val carrier = carrierProvider.currentCarrier()
        val bucket = networkBucket(network, carrier)
        // The score follows the result's ordinal: 0 gives 100, 1 gives 0, 2 and 3 give 10, 4 and 5
        // give 20, and any other ordinal throws.
        val score = when (result.ordinal) {
            0 -> 100
            1 -> 0
            2, 3 -> 10
            4, 5 -> 20
            else -> throw NoWhenBranchMatchedException()
        }
        smartStore.recordResult(bucket, serverId, false, null, score, variant.transport, carrier)
        // Read back after recording, so the health and success rate include this failure.
        val stats = smartStore.metricsFor(bucket, serverId, null, 0)
        // Health is the mean of the stored score samples for this bucket and server.
        val health = ScoreMath.mean(stats.samples)
        val consecutiveFailures = smartStore.prefs.getInt(
            ReconnectStatsStore.serverKey(bucket, serverId) + "consecutive_failures", 0
        )
        val successRate = stats.successRate
        // Any one of these conditions bans the server for this bucket. Example: a 40% success rate
        // is enough even with one consecutive failure, and so is a mean score under 20.
        if (consecutiveFailures >= 3 || successRate != null && successRate < 50.0 || health < 20.0) {
            val now = System.currentTimeMillis()
            val prefix = ReconnectStatsStore.serverKey(bucket, serverId)
            val prefs = smartStore.prefs
            val banCount = prefs.getInt(prefix + "ban_count", 0)
            val lastBanMs = prefs.getLong(prefix + "last_ban_ms", 0L)
            // Repeated bans within a day escalate along the ban schedule.
            val newBanCount = if (lastBanMs > 0L && now - lastBanMs < 86_400_000L) banCount + 1 else 1
            val schedule = BanSchedule.minutes
            // Example: a third ban, each within a day of the previous one, uses schedule entry 2,
            // or the last entry if the schedule is shorter. A ban more than a day after the last
            // one starts again at entry 0.
            val banMs = schedule[(newBanCount - 1).coerceIn(0, schedule.size - 1)].toLong() * 60_000L
            // selectAutoServers compares banned_until_ms with the current time to leave the server
            // out.
            prefs.edit()
                .putLong(prefix + "banned_until_ms", now + banMs)
                .putInt(prefix + "ban_count", newBanCount)
                .putLong(prefix + "last_ban_ms", now)
                .apply()
            Log.w("SmartConnectEngine", "SMART_BAN bucket=$bucket server=$serverId for=${banMs / 60000}min")
        }
    }

    // Runs in the background, so the accept path does not wait on the network.
    private fun reportSuccess(variant: PreparedVpnProfile, elapsedMs: Int, report: DiagReport? = null) {
        reportingScope.launch { submitSuccess(variant, elapsedMs, report) }
    }

    private fun rewriteEndpointPort(config: String, newPort: Int): String {
        return config.lineSequence().joinToString("\n") { line ->
            if (line.substringBefore('=').trim().equals("Endpoint", ignoreCase = true)) {
                val value = line.substringAfter('=', "").trim()
                "Endpoint = ${value.substringBeforeLast(':')}:$newPort"
            } else {
                line
            }
        }
    }

    // Replaces the first MTU line; if there is none, inserts an MTU line right after [Interface].
    // Without that section the text comes back unchanged apart from line endings. When several MTU
    // lines exist, only the first changes.
    private fun rewriteMtu(config: String, newMtu: Int): String {
        val lines = config.lines().toMutableList()
        val mtuIdx = lines.indexOfFirst { it.substringBefore('=').trim().equals("MTU", ignoreCase = true) }
        if (mtuIdx >= 0) {
            lines[mtuIdx] = "MTU = $newMtu"
        } else {
            val insertIdx = lines.indexOfFirst { it.trim().equals("[Interface]", ignoreCase = true) }.takeIf { it >= 0 }
            if (insertIdx != null) {
                lines.add(insertIdx + 1, "MTU = $newMtu")
            }
        }
        return lines.joinToString("\n")
    }

    // Cancels background reporting. Reports still pending are dropped, and the cancelled scope
    // runs no later reports.
    fun close() = reportingScope.cancel()

    // Ranks eligible servers for the current network and carrier and records the decision. It
    // counts each call and drops servers whose ban is still running, unless all of them are
    // banned. It orders the rest by smartScore, then may swap the top two or run a short parallel
    // probe and re-sort the top three. Callers rely on its side effects: the counter, the probe
    // results and lastDecision.
    suspend fun selectAutoServers(serverConfig: NetworkType): List<ServerConfig> {
        val carrierKey = carrierProvider.currentCarrier()
        val bucketKey = networkBucket(serverConfig, carrierKey)
        val now = System.currentTimeMillis()
        val connAttemptsKey = "connctr_$bucketKey"
        val prefs = smartStore.prefs
        // Counted per bucket on every call, including calls made by aminyxServers; the tenth,
        // twentieth and later multiples can trigger exploration.
        val connAttempts = prefs.getInt(connAttemptsKey, 0) + 1
        prefs.edit().putInt(connAttemptsKey, connAttempts).apply()
        val available = availableServers()
        val notBanned = available.filter { req ->
            val banKey = ReconnectStatsStore.serverKey(bucketKey, req.id) + "banned_until_ms"
            // A server is eligible once its ban end time is not after now; a missing entry reads
            // as 0 and never bans.
            smartStore.prefs.getLong(banKey, 0L) <= now
        }
        // Fall back to banned servers if all are currently banned.
        val eligible = notBanned.ifEmpty { available }
        // With one server or none, the list is returned unscored, without exploring or probing,
        // and lastDecision keeps its previous value.
        if (eligible.size <= 1) return eligible
        var ordered = eligible.sortedWith(compareByDescending<ServerConfig> {
            smartScore(selectAutoServersMetricsFor(this@SmartConnectEngine, bucketKey, serverConfig, it))
        })
        // Every 10th connect, let the runner-up go first when the top server dominates.
        // The quick probe below is skipped then, so its re-sort can't undo the swap.
        var explored = false
        if (ordered.size >= 2) {
            // Example: the top server has 8 of 10 successes, a share of 0.8, so on the 20th call
            // the runner-up goes first.
            val topCount = smartStore.successCount(bucketKey, ordered[0].id, now)
            var total = 0
            for (server in ordered) {
                total += smartStore.successCount(bucketKey, server.id, now)
            }
            // With no successes at all the share is 0 and no swap happens.
            val topShare = if (total <= 0) 0.0 else topCount.toDouble() / total
            if (topShare > 0.7 && connAttempts > 0 && connAttempts % 10 == 0) {
                Log.i(
                    "SmartConnectEngine",
                    "SMART_EXPLORE bucket=$bucketKey idx=$connAttempts swap ${ordered[1].id} ahead of ${ordered[0].id}"
                )
                ordered = listOf(ordered[1], ordered[0]) + ordered.drop(2)
                explored = true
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
            // Example: score 90, a last success five minutes ago and a 95% success rate count as
            // fresh; a last success eleven minutes ago does not.
            val topIsFresh = topScore > 85.0 && sinceSuccess >= 0L && sinceSuccess < 600000L &&
                successRate != null && successRate > 90.0
            // A working or failed probe within the last 7 minutes (420000 ms) counts; other
            // statuses do not.
            val recentlyProbed = probeStore.probesFor(serverConfig, ordered[0].id).any { result ->
                result != null &&
                    (result.status == ProbeStatus.Working || result.status == ProbeStatus.Failed) &&
                    now - result.checkedAtMs < 420000L
            }
            // Example: scores 78 and 70 differ by 8, under 15, so a stale, unprobed leader
            // triggers a probe; scores 90 and 70 do not.
            if (ordered.size > 1 && !explored && !topIsFresh && !recentlyProbed && topScore - secondScore < 15.0) {
                // At most the top three are probed. Servers without a probe-supported transport
                // are left out of the targets but are still re-sorted.
                val candidates = ordered.take(3)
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
                                // The best score among servers whose probe has finished, rescored
                                // from their current metrics.
                                smartScore(selectAutoServersMetricsFor(this, bucketKey, serverConfig, it))
                            }
                        bestDone != null && candidates
                            .filter { !completed.containsKey(it.id) }
                            .map {
                                // Each pending server is scored with its latency set to 50 ms. If
                                // even that trails the best finished score, waiting longer cannot
                                // change the leader.
                                smartScore(
                                    selectAutoServersMetricsFor(this, bucketKey, serverConfig, it)
                                        .copy(latencyMs = 50)
                                )
                            }
                            .all { it < bestDone }
                    }
                    // Shared with every probe call; earlyStop reads its keys as server ids.
                    val completed = ConcurrentHashMap<String, ProbeStatus>()
                    // Launched on the orchestrator's scope, so the timeout below ends only the
                    // wait, not the probes.
                    val jobs = targets.map { target ->
                        probeOrchestrator.scope.async {
                            probeOrchestrator.probe(target, serverConfig, completed)
                        }
                    }
                    // Joins the jobs in target order for at most 1.2 s, checking after each one
                    // whether the rest can be skipped. On timeout, ranking continues with whatever
                    // has finished.
                    withTimeoutOrNull(1200L) {
                        for (job in jobs) {
                            job.join()
                            if (earlyStop(completed)) break
                        }
                    }
                    // Only the probed top three are re-sorted by fresh scores; the rest keep their
                    // order behind them.
                    ordered = candidates.sortedWith(compareByDescending<ServerConfig> {
                        smartScore(selectAutoServersMetricsFor(this@SmartConnectEngine, bucketKey, serverConfig, it))
                    }) + ordered.drop(3)
                    probed = true
                }
            }
        }
        Log.i("SmartConnectEngine", "SMART_SELECT bucket=$bucketKey order=${ordered.map { it.id }}")
        // The top three are recorded with their score and a stability value derived from stored
        // counters.
        val decisionCandidates = ordered.take(3).map { server ->
            val serverKey = ReconnectStatsStore.serverKey(bucketKey, server.id)
            val statsPrefs = smartStore.prefs
            val reconnects = statsPrefs.getInt(serverKey + "reconnects", 0)
            val deads = statsPrefs.getInt(serverKey + "deads", 0)
            val rotations = statsPrefs.getInt(serverKey + "rotations", 0)
            val score = smartScore(selectAutoServersMetricsFor(this, bucketKey, serverConfig, server))
            // Example: 2 reconnects, 1 dead and 3 rotations give 100 - 20 - 20 - 15 = 45, clamped
            // to the range 0 to 100.
            val stability = (100.0 - reconnects * 10.0 - deads * 20.0 - rotations * 5.0).coerceIn(0.0, 100.0)
            Candidate(server.id, score, stability)
        }
        // acceptProfile logs and clears this on the next network-sourced success.
        lastDecision = SmartConnectDecision(serverConfig.name, carrierKey, decisionCandidates, probed, null, null)
        return ordered
    }

    // Lowest latency among this network's working probes for the server, or null; engine is this
    // same engine at every call.
    private fun selectAutoServersBestLatency(
        engine: SmartConnectEngine,
        serverConfig: NetworkType,
        serverId: String
    ): Int? = engine.probeStore
        .probesFor(serverConfig, serverId)
        .filter { it.status == ProbeStatus.Working && it.latencyMs != null }
        .minByOrNull { it.latencyMs!! }
        ?.latencyMs

    // Metrics from the stats store for the bucket, using the best probe latency and the server's
    // priority.
    private fun selectAutoServersMetricsFor(
        engine: SmartConnectEngine,
        bucketKey: String,
        serverConfig: NetworkType,
        request: ServerConfig
    ): ServerMetrics = engine.smartStore.metricsFor(
            bucketKey,
            request.id,
            selectAutoServersBestLatency(
                engine = engine,
                serverConfig = serverConfig,
                serverId = request.id
            ),
            request.priority
        )

    /** Emits a single, consistently-formatted profile-rotation log line and updates state. */
    private fun showRouteRotation(
        serverConfig: NetworkType,
        variant: PreparedVpnProfile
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
        // Incrementing this bucket-scoped rotations counter lowers the stability value that
        // selectAutoServers records for the server.
        val rotKey = ReconnectStatsStore.serverKey(
            networkBucket(
                serverConfig,
                carrierProvider.currentCarrier()
            ),
            variant.server.id
        )
        val prefs = smartStore.prefs
        val rotCount = prefs.getInt(rotKey + "rotations", 0)
        prefs.edit().putInt(rotKey + "rotations", rotCount + 1).apply()
    }

    /** Suspends until runner.stop() has fully completed. */
    private suspend fun stopRunner(runner: TunnelRunner) {
        // Vless and Aminyx runners are stopped with the app context; every other runner uses the
        // no-argument stop.
        when (runner) {
            is VlessRunner -> runner.stop(appContext)
            is AminyxRunner -> runner.stop(appContext)
            else -> runner.stop()
        }
    }

    /**
     * Stops the runner that was registered for the given variant's protocol.
     */
    private suspend fun stopRunnerForProfile(variant: PreparedVpnProfile) {
        // Resolves the runner through runnerFor, so a FAKE_TCP profile stops the udp2raw runner,
        // not the plain WireGuard one.
        runnerFor(variant)
            ?.let { stopRunner(it) }
    }

    /** The profile's runner: a udp2raw profile (FAKE_TCP) has protocol WireGuard but runs on udp2raw. */
    private fun runnerFor(profile: PreparedVpnProfile): TunnelRunner? =
        runners[if (profile.transport == VpnTransport.FAKE_TCP) "wireguard_udp2raw" else protocolName(profile.server.protocol)]

    // Entry point for a connect. A request that arrives while another is running is not queued; it
    // returns false at once. Cancellation stops the runner of the attempt in progress before
    // rethrowing, and the runner slot and the lock are released on every exit.
    suspend fun connect(
        network: NetworkType,
        pick: String?,
        transport: String?,
        exact: Boolean = false
    ): Boolean {
        if (!connectMutex.tryLock()) {
            Log.i("SmartConnectEngine", "Ignoring concurrent connect request; another attempt is active")
            return false
        }
        try {
            return connectLocked(
                network,
                pick,
                transport,
                exact
            )
        } catch (e: CancellationException) {
            Log.i("SmartConnectEngine", "Connect attempt cancelled; stopping in-progress tunnel")
            // connectingRunner is the runner of the most recent attempt, which may still be
            // starting or verifying.
            connectingRunner?.let { stopRunner(it) }
            throw e
        } finally {
            connectingRunner = null
            connectMutex.unlock()
        }
    }

    suspend fun disconnect() {
        // distinct avoids stopping the same runner twice when the attempt's runner is also the
        // active one.
        val runnersToStop = listOfNotNull(connectingRunner, activeRunner).distinct()
        for (runner in runnersToStop) {
            stopRunner(runner)
        }
        connectingRunner = null
        activeRunner = null
        activeProfile = null
        activeNetworkType = NetworkType.OTHER
        // Clearing the rejected keys lets the next active profile be rejected again.
        rejectedActiveProfiles.clear()
        activeServerId = null
        activeProtocolName = null
        activeServerName = null
        DrariRelService.setConnectionState(ConnectionState.Disconnected)
        _status.value = ConnectStatus.Idle
    }

    fun getActiveProtocolName(): String? = activeProtocolName

    fun getActiveServerId(): String? = activeServerId

    fun getActiveServerName(): String? = activeServerName
    
    // Example: active on WIFI and now on CELLULAR gives true; NONE, the same network or no active
    // profile gives false.
    fun needsControlledHandoff(networkType: NetworkType): Boolean =
        activeProfile != null && networkType != NetworkType.NONE && activeNetworkType != networkType

    // Marks the active profile validated for the new network and records that network as current,
    // so needsControlledHandoff returns false for it afterwards. Does nothing without an active
    // profile or for NONE.
    fun promoteActiveForNetwork(networkType: NetworkType) {
        val profile = activeProfile ?: return
        if (networkType == NetworkType.NONE) return
        configRepo.markValidated(networkType, profile, null)
        activeNetworkType = networkType
        Log.i("SmartConnectEngine", "Validated active profile on switched transport=${networkType.name}")
    }

    // Null when no profile is active.
    fun readActiveTunnelStats(): TunnelStatsSnapshot? = activeRunner?.readStats()

    fun rejectActiveDeadDataPath(networkType: NetworkType) {
        val profile = activeProfile ?: return
        // Keyed by network and profile id, for example WIFI:p1. A repeat call for the same pair is
        // ignored until an accept or a disconnect clears the set.
        val key = "${networkType.name}:${profile.id}"
        if (!rejectedActiveProfiles.add(key)) return
        configRepo.markRejected(networkType, profile)
    }

    companion object {
        /**
         * Number of emergency passes in emergencyThenFail, counted separately from the six regular
         * attempts.
         */
        private const val EMERGENCY_ATTEMPT_BUDGET = 3
        /**
         * Upper bound that orderedVariants applies to the variants of one route.
         */
        private const val MAX_VARIANTS_PER_ROUTE = 5
        /**
         * Pause after each failed attempt that still has budget left.
         */
        private const val ROUTE_ROTATION_COOLDOWN_MS = 600L
        private const val TAG = "SmartConnectEngine"

        /**
         * Static entry point to the private tryProfile, with every cell and the cached flag passed
         * explicitly.
         */
        @JvmStatic
        suspend fun `connectLocked$tryProfile`(
            startedAt: Ref.LongRef,
            attempts: Ref.IntRef,
            handshakeSeen: Ref.BooleanRef,
            allowEmergency: Ref.BooleanRef,
            triedProfiles: MutableSet<String>,
            exact: Boolean,
            engine: SmartConnectEngine,
            network: NetworkType,
            trafficSeen: Ref.BooleanRef,
            profile: PreparedVpnProfile,
            cached: Boolean,
        ): Boolean = engine.tryProfile(
            startedAt, attempts, handshakeSeen, allowEmergency, triedProfiles, exact, network, trafficSeen, profile, cached
        )

        /**
         * Static entry point to the private aminyxServers.
         */
        @JvmStatic
        suspend fun `connectAminyxOnly$aminyxServers`(engine: SmartConnectEngine, network: NetworkType): List<ServerConfig> =
            engine.aminyxServers(network)

        /** The first emergency attempt takes only TCP transports; later ones take any. */
        @JvmStatic
        fun filterForAttempt(attemptIndex: Int, transport: String): Boolean =
            attemptIndex > 0 || (transport != VpnTransport.UDP.name && transport != VpnTransport.QUIC.name)

        /**
         * Creates the diagnostics collector from the engine's application context.
         */
        @JvmStatic
        fun initLazyPrimary(engine: SmartConnectEngine): DiagCollector = DiagCollector(engine.appContext)

        /**
         * Creates the diagnostics log from the engine's application context.
         */
        @JvmStatic
        fun initLazySecondary(engine: SmartConnectEngine): DiagLog = DiagLog(engine.appContext)
    }
}
