package com.drarirel.app.vpn

import android.content.Context
import android.os.SystemClock
import android.util.Log
import bypass.ConnectionMonitor
import app.vpn.AttemptTrace
import app.vpn.CarrierProvider
import app.vpn.ConnectResult
import app.vpn.ConnectionState
import core.Hysteria2Runner
import app.vpn.NetworkTypeState
import core.ServerStatus
import core.ServiceState
import app.vpn.SmartConnectDecision
import core.Telemetry
import core.TuicRunner
import app.vpn.TunnelRunner
import diag.DiagCollector
import diag.DiagLog
import diag.DiagReport
import f5.d_2
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import probe.ConnectionSession
import probe.ProbeResult
import smart.ConfigRepository
import smart.ConnectionSettings
import smart.ProfileSource
import smart.ProfileStore
import smart.ProfileVariant
import smart.ReconnectStatsStore
import app.vpn.ServerConfig
import smart.ServerMetrics
import smart.TunnelConfig

class SmartConnectEngine(
    private val serverRegistry: ConnectionSettings,
    val configRepo: ConfigRepository,
    private val healthChecker: ConnectionHealthChecker,
    private val smartStore: ReconnectStatsStore,
    private val appContext: Context,
    private val bypassResolver: ConnectionMonitor,
    private val probeStore: TunnelConfig,
    private val carrierProvider: CarrierProvider,
    private val probeOrchestrator: ConnectionSession,
    private val remoteConfigStore: ProfileStore?,
    private val aminyxEnabled: () -> Boolean,
    private val aminyxExplicit: () -> Boolean,
) {
    private val _status = MutableStateFlow<ConnectionState>(ConnectionState.Idle)
    val status: StateFlow<ConnectionState> = _status.asStateFlow()
    private val connectMutex = Mutex()
    /**
     * SupervisorJob keeps one failed report from cancelling the others in this scope.
     */
    private val reportingScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    @Volatile
    private var activeNetworkType: NetworkTypeState = NetworkTypeState.OTHER

    /** Profile keys rejected for the active session; cleared when a profile is accepted. */
    private val rejectedActiveProfiles = mutableSetOf<String>()
    private val diagCollector: DiagCollector by lazy { DiagCollector(appContext) }
    private val diagLog by lazy { DiagLog(appContext) }

    /** Tunnel runners keyed by protocol name. */
    private val runners: Map<String, TunnelRunner> = buildMap {
        // amneziawg and wireguard each get their own AmneziaWgRunner instance, so stopping one
        // does not stop the other.
        put("amneziawg", AmneziaWgRunner(bypassResolver))
        put("wireguard", AmneziaWgRunner(bypassResolver))
        put("vless", VlessRunner())
        put("wireguard_udp2raw", Udp2RawWgRunner(bypassResolver))
        put("hysteria2", Hysteria2Runner())
        put("tuic", TuicRunner())
        put("aminyx", AminyxRunner())
    }

    private var activeServerId: String? = null
    private var activeProtocolName: String? = null
    private var activeServerName: String? = null
    private var activeProfile: ProfileVariant? = null
    private var activeRunner: TunnelRunner? = null
    /** Most recent server-selection decision, logged and cleared once a profile is accepted. */
    private var lastDecision: SmartConnectDecision? = null
    /** Trace of the most recent attemptProfile. */
    @Volatile
    var lastAttempt: AttemptTrace? = null
        private set

    /** The runner currently being connected. */
    @Volatile
    var connectingRunner: TunnelRunner? = null
        private set

    @Volatile
    var paywallBlocked = false
        private set

    @Volatile
    private var aminyxPreferredAttempt = false

    private fun acceptProfile(
        profile: ProfileVariant,
        networkType: NetworkTypeState,
        startMs: Long,
        baseline: DiagReport? = null,
    ) {
        val protocol = protocolName(profile.server.protocol)
        activeRunner = runners[protocol]
        activeProfile = profile
        activeNetworkType = networkType
        // A newly accepted profile starts a fresh session, so earlier rejections no longer apply.
        rejectedActiveProfiles.clear()
        val server = profile.server
        activeServerId = server.id
        activeProtocolName = protocol
        activeServerName = server.name

        // Both readings come from elapsedRealtime, so wall-clock changes do not affect this. For
        // example, startMs 10_000 and now 12_350 give connectMs 2350.
        val connectMs = (SystemClock.elapsedRealtime() - startMs).toInt()
        configRepo.recordConnect(networkType, profile, connectMs)
        DrariRelService.updateState(ServiceState.Connected)
        val serverName = profile.server.name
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

        // Only network-sourced profiles report success, update reconnect stats and log the
        // selection decision. For any other source, lastDecision is kept.
        if (profile.source == ProfileSource.Network) {
            reportSuccess(profile, connectMs, baseline)
            val attCarrier = carrierProvider.currentCarrier()
            val bucket = d_2.h(networkType, attCarrier)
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
            // Cleared so the same decision is not logged again for a later connection.
            lastDecision = null
        }
        Log.i(
            "SmartConnectEngine",
            "$protocol healthy on ${networkType.name} in ${connectMs}ms " +
                "profile=${profile.id} port=${profile.port} mtu=${profile.mtu}"
        )
    }

    private fun aminyxMetricsOf(networkType: NetworkTypeState): (ServerConfig) -> ServerMetrics {
        // The bucket and carrier are captured once, when the metrics function is built, and not on
        // each server lookup.
        val bucket = d_2.h(networkType, carrierProvider.currentCarrier())
        return { srv ->
            // Lowest round-trip time among working probe results for this server.
            val bestRtt = probeStore.resultsFor(networkType, srv.id)
                .filter { r -> r.result == ProbeResult.Working && r.rttMs != null }
                .minByOrNull { r -> r.rttMs!! }?.rttMs
            smartStore.metricsFor(bucket, srv.id, bestRtt, srv.priority)
        }
    }

    suspend fun attemptProfile(profile: ProfileVariant): ConnectResult {
        val protocol = protocolName(profile.server.protocol)
        // Cleared so that any error read after runner.start belongs to this attempt and not to an
        // earlier one.
        DrariRelService.engineError = null
        // This trace is set before the runner lookup so that the early return below still leaves a
        // trace saying no runner exists for the protocol.
        lastAttempt = AttemptTrace(
            runnerStartFailed = true,
            runnerStartMs = 0L,
            healthCheckMs = 0L,
            healthCheckProbe = null,
            reason = "no runner for $protocol"
        )
        // With no runner the attempt ends here: the active tunnel is not stopped and the status
        // and service state are left unchanged.
        val runner = runners[protocol] ?: return ConnectResult.NoHandshake
        connectingRunner = runner
        // The previous tunnel is torn down first. The chosen runner is then also stopped so a
        // leftover session of it cannot persist into the new start.
        activeRunner?.let { active ->
            stopRunner(active)
        }
        stopRunner(runner)
        Log.i(
            "SmartConnectEngine",
            "ATTEMPT_PROFILE source=${profile.source.name} server=${profile.server.id} " +
                "protocol=$protocol transport=${profile.transport} port=${profile.port} " +
                "mtu=${profile.mtu} uuid=${maskedUuid(profile.server.uuid)} " +
                "emergency=${profile.server.params["emergency"] == "true"}"
        )
        _status.value = ConnectionState.Connecting("Подключение...")
        DrariRelService.updateState(ServiceState.Connecting)
        // The selected protocol is published before start, so it shows the attempted protocol even
        // if the attempt fails.
        val selectedProto = profile.server.protocol
        DrariRelService.selectedProtocol.value = selectedProto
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
        val startMs = SystemClock.elapsedRealtime()
        // When start fails, the health check is skipped and the trace records healthCheckMs as 0.
        return if (!runner.start(profile.server, appContext)) {
            val failedStartMs = SystemClock.elapsedRealtime() - startMs
            Log.w("SmartConnectEngine", "TIMING attemptProfile runner.start=${failedStartMs}ms failed protocol=$protocol")
            lastAttempt = AttemptTrace(
                runnerStartFailed = true,
                runnerStartMs = failedStartMs,
                healthCheckMs = 0L,
                healthCheckProbe = null,
                reason = DrariRelService.engineError?.take(160)
            )
            Log.w("SmartConnectEngine", "ENGINE_START_FAILED protocol=$protocol reason=${DrariRelService.engineError}")
            ConnectResult.NoHandshake
        } else {
            val runnerStartMs = SystemClock.elapsedRealtime() - startMs
            _status.value = ConnectionState.Verifying()
            val checkStartMs = SystemClock.elapsedRealtime()
            val result = healthChecker.check(profile.server.protocol, runner, profile.transport)
            val healthCheckMs = SystemClock.elapsedRealtime() - checkStartMs
            // Read straight after check(), so it describes the probe of this attempt.
            val probe = healthChecker.lastProbe
            lastAttempt = AttemptTrace(
                runnerStartFailed = false,
                runnerStartMs = runnerStartMs,
                healthCheckMs = healthCheckMs,
                healthCheckProbe = probe,
                reason = null
            )
            Log.i(
                "SmartConnectEngine",
                "TIMING attemptProfile runner.start=${runnerStartMs}ms healthCheck=${healthCheckMs}ms " +
                    "result=${result.name} protocol=$protocol server=${profile.server.name}"
            )
            // A non-healthy result is only logged here; the caller decides what to do with it.
            if (result != ConnectResult.Healthy) {
                Log.w("SmartConnectEngine", "Tunnel verification failed profile=${profile.id}: ${result.description}")
            }
            result
        }
    }

    private fun availableServers(): List<ServerConfig> {
        var registry = serverRegistry.servers()
        // Without a remote store, the registry list is returned unfiltered.
        val remote = remoteConfigStore ?: return registry
        val config = remote.config
        // Disabled ids and protocols are normalized before matching. A server's id and protocols
        // must take the same form for them to match.
        val disabledServers = ProfileStore.normalize(config.value.disabledServerIds).toSet()
        val disabledProtocols = ProfileStore.normalize(config.value.disabledProtocols).toSet()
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

    companion object {
        private const val EMERGENCY_ATTEMPT_BUDGET = 3
        private const val MAX_VARIANTS_PER_ROUTE = 5
        private const val ROUTE_ROTATION_COOLDOWN_MS = 600L
        private const val TAG = "SmartConnectEngine"
    }
}
