package app.vpn

import android.content.Context
import android.net.VpnService
import android.util.Log
import app.net.networkBucket
import bypass.ConnectionMonitor
import catalog.ConnectionSettings
import catalog.VpnConfigRepository
import com.drarirel.app.vpn.ConnectionHealthChecker
import com.drarirel.app.vpn.DrariRelService
import com.drarirel.app.vpn.SmartConnectEngine
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import probe.ConnectionSession
import probe.ProbeStore
import smart.ProfileStore
import smart.ReconnectStatsStore

private const val TAG = "VpnConnectionManager"

/** Period of the tunnel check while connected. */
private const val TUNNEL_CHECK_INTERVAL_MS = 5_000L

/** String id of the "connection failed" message. */
private const val ERROR_CONNECT_FAILED = 2131624043

/**
 * Owns the stores, the health checkers and the engine for one run of [DrariRelService], watches
 * the network and the tunnel, and starts [ReconnectAttemptRoutine] when either goes wrong.
 */
class VpnConnectionManager(@JvmField val context: Context) {
    @JvmField
    val settings = VpnSettings(context)
    private val registry = ConnectionSettings(context)
    val serverStats = ReconnectStatsStore(context)
    private val configRepo = VpnConfigRepository(context, settings, registry, serverStats)
    private val profileStore = ProfileStore(context, settings)
    private val probeStore = ProbeStore(context)
    private val session = ConnectionSession(probeStore)
    val networkIdentity = CarrierProvider(context)
    val connectionManager = ConnectionMonitor(context).also {
        it.vpnService = context as? VpnService
        it.start()
    }

    @Suppress("UNCHECKED_CAST")
    val healthChecker = ConnectionHealthChecker(settings, TunnelStateSupplier(this, 2) as () -> Any?)

    @Suppress("UNCHECKED_CAST")
    @JvmField
    val tunnelRegistry = SmartConnectEngine(
        registry,
        configRepo,
        healthChecker,
        serverStats,
        context,
        connectionManager,
        probeStore,
        networkIdentity,
        session,
        remoteConfigStore = profileStore,
        aminyxEnabled = TunnelStateSupplier(this, 0) as () -> Boolean,
        aminyxExplicit = TunnelStateSupplier(this, 1) as () -> Boolean,
    )

    /** The same engine, under the name ReconnectAttemptRoutine uses. */
    val connectionRecovery: SmartConnectEngine get() = tunnelRegistry

    val errorMessageRes = MutableStateFlow<Int?>(null)
    val statusMessage = MutableStateFlow<String?>(null)
    val pendingReconnect = MutableStateFlow<Job?>(null)
    val reconnecting = MutableStateFlow(false)

    /** Reconnects since the last successful connect; drives the backoff. */
    var attemptCount = 0

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** The latest connect; the host waits on it. */
    var connectJob: Job? = null
        private set

    /** The running ReconnectAttemptRoutine, also once it no longer stands in pendingReconnect. */
    @Volatile
    private var reconnectJob: Job? = null

    init {
        scope.launch { watchNetwork() }
        scope.launch { watchTunnel() }
    }

    /** Refreshes the remote config and the catalog, then lets the engine connect. */
    fun connect(pick: String?, transport: String?, exact: Boolean): Job {
        val previous = connectJob
        val job = scope.launch {
            // The user's connect replaces an earlier connect, which would make the engine refuse
            // it, and a reconnect, which would tear it down.
            previous?.cancelAndJoin()
            reconnectJob?.cancelAndJoin()
            errorMessageRes.value = null
            statusMessage.value = null
            DrariRelService.setConnectionState(ConnectionState.Connecting)
            try {
                profileStore.refresh()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Log.w(TAG, "Remote config refresh failed: ${e.message}")
            }
            try {
                val servers = configRepo.refreshCatalog()
                if (servers.isNotEmpty()) registry.replaceServers(servers)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Log.w(TAG, "Catalog refresh failed, keeping the cached catalog: ${e.message}")
            }
            val network = connectionManager.activeServer.value
            Log.i(TAG, "Connect pick=$pick transport=$transport exact=$exact network=$network")
            val connected = try {
                tunnelRegistry.connect(network, pick, transport, exact)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Log.e(TAG, "Connect crashed", e)
                DrariRelService._debugInfo.value = DrariRelService._debugInfo.value.copy(lastError = e.toString())
                false
            }
            if (connected) {
                attemptCount = 0
            } else {
                errorMessageRes.value = ERROR_CONNECT_FAILED
                if (DrariRelService.connectionState.value == ConnectionState.Connecting) {
                    DrariRelService.setConnectionState(ConnectionState.Failed)
                }
            }
        }
        connectJob = job
        return job
    }

    /** Cancels a pending reconnect or connect and takes the tunnel down. */
    fun disconnect(): Job {
        pendingReconnect.value?.cancel()
        pendingReconnect.value = null
        connectJob?.cancel()
        reconnectJob?.cancel()
        return scope.launch { tunnelRegistry.disconnect() }
    }

    suspend fun awaitReconnectBackoff(delayMs: Long) {
        delay(delayMs)
    }

    /** A change of the active network while connected may need the tunnel checked or rebuilt. */
    private suspend fun watchNetwork() {
        var last = connectionManager.activeServer.value
        connectionManager.activeServer.collect { network ->
            if (network == last) return@collect
            Log.i(TAG, "Network changed $last -> $network")
            last = network
            if (DrariRelService.connectionState.value != ConnectionState.Connected) return@collect
            if (!tunnelRegistry.needsControlledHandoff(network)) return@collect
            startReconnect("network change")
        }
    }

    /** Checks the live tunnel every few seconds; a dead one is counted and rebuilt. */
    private suspend fun watchTunnel() {
        while (scope.isActive) {
            delay(TUNNEL_CHECK_INTERVAL_MS)
            if (DrariRelService.connectionState.value != ConnectionState.Connected || reconnectRunning()) continue
            val health = try {
                healthChecker.check()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Log.w(TAG, "Tunnel check failed: ${e.message}")
                continue
            }
            if (health != HealthState.Dead) continue
            // The state may have changed while the check ran.
            if (DrariRelService.connectionState.value != ConnectionState.Connected || reconnectRunning()) continue
            val serverId = tunnelRegistry.getActiveServerId()
            Log.w(TAG, "Tunnel dead server=$serverId")
            if (serverId != null) {
                val bucket = networkBucket(connectionManager.activeServer.value, networkIdentity.currentCarrier())
                val key = ReconnectStatsStore.serverKey(bucket, serverId) + "deads"
                val prefs = serverStats.prefs
                prefs.edit().putInt(key, prefs.getInt(key, 0) + 1).apply()
            }
            startReconnect("tunnel dead")
        }
    }

    private fun reconnectRunning(): Boolean =
        reconnecting.value || pendingReconnect.value?.isActive == true

    /** Starts one ReconnectAttemptRoutine in this scope unless one is already running. */
    @Synchronized
    private fun startReconnect(reason: String) {
        if (reconnectRunning()) {
            Log.i(TAG, "Reconnect ($reason) skipped: one is already running")
            return
        }
        val job = scope.launch(start = CoroutineStart.LAZY) {
            ReconnectAttemptRoutine(this@VpnConnectionManager, null, reason)()
        }
        pendingReconnect.value = job
        reconnectJob = job
        job.start()
    }

    /** Cancels everything this manager runs and closes the engine. */
    fun close() {
        scope.cancel()
        connectionManager.stop()
        tunnelRegistry.close()
    }
}
