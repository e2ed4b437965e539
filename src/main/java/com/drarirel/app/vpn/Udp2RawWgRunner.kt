package com.drarirel.app.vpn

import android.content.Context
import android.util.Log
import app.vpn.TunnelRunner
import app.vpn.TunnelStatsSnapshot
import bypass.ConnectionMonitor
import core.VpnProfile
import core.freeUdpPort
import core.hostPort
import core.loopbackHost
import core.runnerFailed
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Runs WireGuard over udp2raw (the wireguard_udp2raw entry): the udp2raw core first, on a free
 * local UDP port towards the config's Endpoint (the server's fake-TCP endpoint), then the
 * WireGuard tunnel with its Endpoint rewritten to that local port.
 */
class Udp2RawWgRunner(monitor: ConnectionMonitor) : TunnelRunner {
    private val udp2raw = XrayVpnService("udp2raw")
    private val wireGuard = AmneziaWgRunner(monitor)
    private val lock = Mutex()

    override suspend fun start(server: VpnProfile, context: Context): Boolean = lock.withLock {
        stopLocked()
        try {
            val endpoint = ENDPOINT.find(server.configText)?.groupValues?.get(1)
                ?: return runnerFailed(TAG, NAME, "config has no [Peer] Endpoint")
            val local = hostPort(loopbackHost(), freeUdpPort())
            val started = udp2raw.startCore(context, BINARY, null) {
                listOf("-c", "-l", local, "-r", endpoint)
            }
            if (!started) return false
            val config = ENDPOINT.replace(server.configText) { "Endpoint = $local" }
            if (!wireGuard.start(server.copy(configText = config), context)) {
                stopLocked()
                return false
            }
            Log.i(TAG, "wireguard over udp2raw up for ${server.name}: $local -> $endpoint")
            true
        } catch (e: Throwable) {
            withContext(NonCancellable) { stopLocked() }
            throw e
        }
    }

    override suspend fun stop() {
        lock.withLock { stopLocked() }
    }

    /** The WireGuard tunnel's stats; null when udp2raw or the tunnel isn't running. */
    override fun readStats(): TunnelStatsSnapshot? {
        if (!udp2raw.isRunning) return null
        val stats = wireGuard.readStats() ?: return null
        return TunnelStatsSnapshot(stats.rx, stats.tx, stats.hasRecentHandshake, "udp2raw ${stats.summary}")
    }

    private suspend fun stopLocked() {
        wireGuard.stop()
        udp2raw.stop()
    }

    private companion object {
        const val TAG = "Udp2RawWgRunner"
        const val NAME = "udp2raw"
        const val BINARY = "libudp2raw.so"
        val ENDPOINT = Regex("""(?im)^[ \t]*Endpoint[ \t]*=[ \t]*(\S+)[ \t]*$""")
    }
}
