/*
 * Runs a single reconnect attempt for a VpnConnectionManager, reading and writing its shared state
 * (reconnecting, pendingReconnect, attemptCount, statusMessage, errorMessageRes) along with
 * DrariRelService's connection state and debug info. When the reason is a network change, it first
 * waits and probes tunnel health, and it may return without touching the tunnel. Otherwise it
 * counts the attempt, marks the service Reconnecting, waits out the backoff and then waits for
 * connectivity. It then disconnects and connects through connectionRecovery while holding a
 * ReconnectHoldService hold, which it releases through a shared, locked counter.
 */
package app.vpn

import android.util.Log
import app.net.networkBucket
import com.drarirel.app.vpn.ReconnectHoldService
import com.drarirel.app.vpn.SmartConnectEngine
import com.drarirel.app.vpn.DrariRelService
import kotlinx.coroutines.delay
import smart.ReconnectStatsStore

private const val TAG = "VpnConnectionManager"

/**
 * One reconnect attempt: waits out the backoff delay, keeps a tunnel that survived a network
 * change when it is still healthy, and otherwise disconnects and connects again.
 */
class ReconnectAttemptRoutine(
    private val manager: VpnConnectionManager,
    private val initialDelayMs: Long?,
    private val reason: String,
) {
    /**
     * Must run in a coroutine; the outer try/finally resets reconnecting on every exit, including
     * the early returns and cancellation during any delay.
     */
    suspend operator fun invoke() {
        manager.reconnecting.value = true
        try {
            // Exponential backoff: 1.5s, 3s, 6s, then capped at 12s.
            val delayMs = initialDelayMs ?: ((1L shl manager.attemptCount.coerceAtMost(3)) * 1500L)
            Log.i(TAG, "Reconnect scheduled ($reason) attempt=${manager.attemptCount} delay=${delayMs}ms")
            // Only the exact reason "network change" takes this probe path; any other reason goes
            // straight to the full reconnect below.
            if (reason == "network change") {
                DrariRelService._debugInfo.value = DrariRelService._debugInfo.value.copy(
                    reconnectReason = "checking tunnel after $reason",
                )
                delay(delayMs)
                // The probe runs only when the device has network and the service still reports
                // Connected; otherwise control falls through to a full reconnect.
                if (manager.connectionManager.isConnected.value &&
                    DrariRelService.connectionState.value == ConnectionState.Connected
                ) {
                    var health = manager.healthChecker.check()
                    var checks = 1
                    // A degraded tunnel gets a few more checks before deciding.
                    while (health == HealthState.Degraded && checks < 3) {
                        delay(1_000L)
                        health = manager.healthChecker.check()
                        checks++
                    }
                    // The loop above allows at most three checks, one second apart; a Healthy
                    // result returns early without incrementing attemptCount, so the next backoff
                    // does not grow.
                    if (health == HealthState.Healthy) {
                        manager.connectionRecovery.promoteActiveForNetwork(manager.connectionManager.activeServer.value)
                        Log.i(TAG, "Skipping reconnect after $reason; tunnel validated on new transport")
                        DrariRelService._debugInfo.value = DrariRelService._debugInfo.value.copy(
                            reconnectReason = "tunnel survived $reason",
                        )
                        manager.pendingReconnect.value = null
                        return
                    }
                    // A result that is neither Healthy nor Dead, such as Degraded after three
                    // checks, also returns early and leaves the tunnel in place.
                    if (health != HealthState.Dead) {
                        Log.i(TAG, "Deferring reconnect after $reason; health has only soft failures")
                        manager.pendingReconnect.value = null
                        return
                    }
                    // Only a Dead result reaches this line; the active server is passed to
                    // rejectActiveDeadDataPath before the full reconnect below.
                    manager.connectionRecovery.rejectActiveDeadDataPath(manager.connectionManager.activeServer.value)
                }
            }

            // The counter is bumped only once a reconnect is committed, and it feeds the next
            // backoff and the attempt shown in debug info.
            manager.attemptCount++
            val activeServerId = manager.connectionRecovery.getActiveServerId()
            if (activeServerId != null) {
                val stats = manager.serverStats
                val bucket = networkBucket(
                    manager.connectionManager.activeServer.value,
                    manager.networkIdentity.currentCarrier(),
                )
                // The key is the bucket-and-server key with "reconnects" appended; it is read with
                // a default of 0, so the first reconnect stores 1, and apply writes
                // asynchronously.
                val key = ReconnectStatsStore.serverKey(bucket, activeServerId) + "reconnects"
                val reconnects = stats.prefs.getInt(key, 0)
                stats.prefs.edit().putInt(key, reconnects + 1).apply()
            }
            DrariRelService.setConnectionState(ConnectionState.Reconnecting)
            manager.statusMessage.value =
                "\u0421\u043e\u0435\u0434\u0438\u043d\u0435\u043d\u0438\u0435 \u043d\u0435\u0441\u0442\u0430\u0431\u0438\u043b\u044c\u043d\u043e, \u043f\u0435\u0440\u0435\u043a\u043b\u044e\u0447\u0430\u0435\u043c \u043c\u0430\u0440\u0448\u0440\u0443\u0442..."
            DrariRelService._debugInfo.value = DrariRelService._debugInfo.value.copy(
                reconnectReason = "trying another server (${manager.attemptCount}/3)",
            )
            // For a network change the delay already ran before the probe, so it is not waited a
            // second time here.
            if (reason != "network change") {
                manager.awaitReconnectBackoff(delayMs)
            }

            if (!manager.connectionManager.isConnected.value) {
                Log.i(TAG, "No network, waiting for connectivity")
                DrariRelService._debugInfo.value = DrariRelService._debugInfo.value.copy(
                    reconnectReason = "waiting for network",
                )
                var waitedMs = 0L
                // Polls every 500 ms for at most 15000 ms, which is thirty polls.
                while (!manager.connectionManager.isConnected.value && waitedMs < 15_000L) {
                    delay(500L)
                    waitedMs += 500
                }
                // If there is still no network, the attempt ends as Failed before any hold is
                // acquired, so the finally below never runs for it.
                if (!manager.connectionManager.isConnected.value) {
                    Log.w(TAG, "Network wait timeout")
                    DrariRelService.setConnectionState(ConnectionState.Failed)
                    DrariRelService._debugInfo.value = DrariRelService._debugInfo.value.copy(
                        lastError = "No network available",
                    )
                    manager.errorMessageRes.value = 2131624041
                    manager.pendingReconnect.value = null
                    return
                }
            }

            manager.pendingReconnect.value = null
            // Keeps the process alive while the tunnel is torn down and rebuilt.
            ReconnectHoldService.acquire(manager.context)
            try {
                manager.connectionRecovery.disconnect()
                delay(500L)
                // A false result only sets an error resource; any state change on failure is left
                // to connect.
                val connected = manager.connectionRecovery.connect(
                    manager.connectionManager.activeServer.value,
                    manager.settings.preferredServerId(),
                    manager.settings.preferredProtocol(),
                )
                if (!connected) {
                    manager.errorMessageRes.value = 2131624043
                }
            } finally {
                // The decrement happens under the holds lock and never drops below zero; only the
                // caller that takes the count from 1 to 0 stops the hold.
                val lastHoldReleased = synchronized(ReconnectHoldService.holds) {
                    val count = ReconnectHoldService.holds.count
                    if (count == 0) {
                        false
                    } else {
                        ReconnectHoldService.holds.count = count - 1
                        count - 1 == 0
                    }
                }
                if (lastHoldReleased) {
                    // stopHold is posted to the main handler, so it runs on the main looper rather
                    // than in this coroutine.
                    ReconnectHoldService.mainHandler.post { ReconnectHoldService.stopHold() }
                }
            }
        } finally {
            manager.reconnecting.value = false
        }
    }
}
