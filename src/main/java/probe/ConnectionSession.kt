package probe

import android.util.Log
import app.vpn.NetworkType
import catalog.VpnConfigRepository
import j4.ProbeTarget
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.withContext

/**
 * Quick probes of catalog servers: a timed TCP connect to the server's address. Probes run in
 * [scope], so a caller that stops waiting does not cancel them and their records still land.
 */
class ConnectionSession(private val store: ProbeStore) {
    val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    suspend fun probe(target: ProbeTarget, network: NetworkType, completed: MutableMap<String, ProbeStatus>) {
        val server = target.server
        val (host, port) = VpnConfigRepository.splitHostPort(server.address)
        val latencyMs: Int? = if (host == null || port == null) {
            Log.w(TAG, "PROBE ${server.id}: bad address '${server.address}'")
            null
        } else {
            withContext(Dispatchers.IO) { connectMs(host, port) }
        }
        val status = if (latencyMs != null) ProbeStatus.Working else ProbeStatus.Failed
        store.record(network, ProbeRecord(server.id, target.transport, status, latencyMs, System.currentTimeMillis()))
        completed[server.id] = status
        Log.i(TAG, "PROBE ${network.name} ${server.id}/${target.transport} ${status.name} rtt=${latencyMs ?: "-"}ms")
    }

    /** Milliseconds a TCP connect took (at least 1), or null when it failed or timed out. */
    private fun connectMs(host: String, port: Int): Int? {
        return try {
            // The name is looked up first, so the time is the connect's alone.
            val address = InetSocketAddress(host, port)
            val started = System.nanoTime()
            Socket().use { it.connect(address, CONNECT_TIMEOUT_MS) }
            ((System.nanoTime() - started + 999_999L) / 1_000_000L).toInt().coerceAtLeast(1)
        } catch (e: IOException) {
            null
        } catch (e: IllegalArgumentException) {
            null
        }
    }

    private companion object {
        const val TAG = "ConnectionSession"
        const val CONNECT_TIMEOUT_MS = 1_000
    }
}
