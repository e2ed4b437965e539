package com.drarirel.app.vpn

import android.content.Context
import android.util.Log
import app.vpn.AmneziaWgTunnelDownJob
import app.vpn.AmneziaWgTunnelUpJob
import app.vpn.TunnelRunner
import app.vpn.TunnelStatsSnapshot
import app.vpn.VpnProtocol
import bypass.ConnectionMonitor
import core.VpnProfile
import core.runnerFailed
import java.io.IOException
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.amnezia.awg.backend.GoBackend
import org.amnezia.awg.backend.Tunnel
import org.amnezia.awg.config.Config

/**
 * Runs a WireGuard or AmneziaWG tunnel on the AmneziaWG Go backend (the amneziawg and wireguard
 * entries; Udp2RawWgRunner runs one behind udp2raw). Up and down go through the Java jobs.
 */
class AmneziaWgRunner(private val monitor: ConnectionMonitor) : TunnelRunner {

    /** The tunnel the up/down jobs hand to the backend; null while down. */
    @JvmField
    var tunnel: Tunnel? = null

    @Volatile
    private var backend: GoBackend? = null
    private val lock = Mutex()

    /** A named tunnel that remembers the state the backend reported. */
    private class NamedTunnel(private val tunnelName: String) : Tunnel {
        @Volatile
        var state = Tunnel.State.DOWN

        override fun getName(): String = tunnelName

        override fun onStateChange(newState: Tunnel.State) {
            state = newState
            Log.i(TAG, "$tunnelName is ${newState.name}")
        }
    }

    override suspend fun start(server: VpnProfile, context: Context): Boolean = lock.withLock {
        stopLocked()
        val name = if (server.protocol == VpnProtocol.AmneziaWG) "amneziawg" else "wireguard"
        val config = try {
            Config.parse(server.configText.byteInputStream())
        } catch (e: IOException) {
            return runnerFailed(TAG, name, "bad config: ${e.message}")
        }
        val goBackend = backend ?: GoBackend(context.applicationContext ?: context).also { backend = it }
        tunnel = NamedTunnel(if (server.protocol == VpnProtocol.AmneziaWG) "awg0" else "wg0")
        try {
            @Suppress("UNCHECKED_CAST")
            withContext(
                Dispatchers.IO,
                AmneziaWgTunnelUpJob(goBackend, this, config, null) as suspend CoroutineScope.() -> Unit
            )
        } catch (e: CancellationException) {
            withContext(NonCancellable) { stopLocked() }
            throw e
        } catch (e: Exception) {
            // The backend left nothing up when it threw.
            tunnel = null
            return runnerFailed(TAG, name, e.message ?: e.javaClass.simpleName)
        }
        Log.i(TAG, "$name up for ${server.name}")
        true
    }

    override suspend fun stop() {
        lock.withLock { stopLocked() }
    }

    /** Stats from the backend (its read exchanges a keepalive, so call it off the main thread). */
    override fun readStats(): TunnelStatsSnapshot? {
        val current = tunnel as? NamedTunnel ?: return null
        val goBackend = backend ?: return null
        if (current.state != Tunnel.State.UP) return null
        val stats = goBackend.getStatistics(current)
        val last = stats.latestHandshakeEpochMillis()
        val age = System.currentTimeMillis() - last
        val recent = last > 0L && age in 0..RECENT_HANDSHAKE_MS
        val handshake = if (last > 0L) "${age / 1000}s ago" else "none"
        return TunnelStatsSnapshot(
            stats.totalRx(),
            stats.totalTx(),
            recent,
            "${current.name} rx=${stats.totalRx()} tx=${stats.totalTx()} handshake=$handshake"
        )
    }

    /** Called by the up job once the tunnel is up: the tunnel follows the default network. */
    fun clearAmneziaUnderlyingNetworks() {
        monitor.setUnderlyingNetworks(null)
    }

    private suspend fun stopLocked() {
        if (tunnel == null) return
        try {
            @Suppress("UNCHECKED_CAST")
            withContext(
                NonCancellable + Dispatchers.IO,
                AmneziaWgTunnelDownJob(backend, this, null) as suspend CoroutineScope.() -> Any?
            )
        } catch (e: Exception) {
            Log.w(TAG, "tunnel down failed: ${e.message}")
        }
        tunnel = null
    }

    private companion object {
        const val TAG = "AmneziaWgRunner"
        /** A handshake older than this no longer counts (WireGuard rekeys within it). */
        const val RECENT_HANDSHAKE_MS = 180_000L
    }
}
