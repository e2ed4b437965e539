package smart

import android.content.Context
import android.content.SharedPreferences
import app.vpn.NetworkType
import com.drarirel.app.data.VpnTransport

/**
 * Connect statistics per network bucket and server, kept in preferences: health samples, success
 * and failure counts, failure streaks, success times, bans (written by the engine), time-stamped
 * event lists, and the variant that last worked on each network type.
 */
class ReconnectStatsStore(context: Context) {
    val prefs: SharedPreferences = context.getSharedPreferences("drarirel_smart_stats", Context.MODE_PRIVATE)

    /** The variant that last proved healthy on a network type. */
    data class Snapshot(val preferredId: String?)

    /** One connect outcome of [profileKey] (a server id) on [bucketKey], with its health [score]. */
    @Synchronized
    fun recordResult(
        bucketKey: String,
        profileKey: String,
        success: Boolean,
        handshakeMs: Int?,
        score: Int,
        transport: VpnTransport,
        operator: String?,
    ) {
        val p = serverKey(bucketKey, profileKey)
        val now = System.currentTimeMillis()
        val edit = prefs.edit()
        val samples = (ints(p + "samples") + score.coerceIn(0, 100)).takeLast(MAX_SAMPLES)
        edit.putString(p + "samples", samples.joinToString(","))
        if (success) {
            edit.putInt(p + "success_count", prefs.getInt(p + "success_count", 0) + 1)
            edit.putInt(p + "consecutive_failures", 0)
            edit.putLong(p + "last_success_ms", now)
            val times = longs(p + "success_times").filter { (now - it) in 0 until SUCCESS_WINDOW_MS } + now
            edit.putString(p + "success_times", times.takeLast(MAX_TIMES).joinToString(","))
            if (handshakeMs != null && handshakeMs >= 0) {
                val handshakes = (ints(p + "handshake_ms") + handshakeMs).takeLast(MAX_SAMPLES)
                edit.putString(p + "handshake_ms", handshakes.joinToString(","))
            }
        } else {
            edit.putInt(p + "failure_count", prefs.getInt(p + "failure_count", 0) + 1)
            edit.putInt(p + "consecutive_failures", prefs.getInt(p + "consecutive_failures", 0) + 1)
        }
        edit.putString(p + "last_transport", transport.name)
        if (operator != null) edit.putString(p + "last_operator", operator)
        edit.apply()
    }

    /** Metrics of [serverId]; [latencyMs] (a probe's) wins over the stored handshake average. */
    @Synchronized
    fun metricsFor(bucketKey: String, serverId: String, latencyMs: Int?, priority: Int): ServerMetrics {
        val p = serverKey(bucketKey, serverId)
        val successes = prefs.getInt(p + "success_count", 0)
        val failures = prefs.getInt(p + "failure_count", 0)
        val total = successes + failures
        val rate = if (total == 0) null else successes * 100.0 / total
        val handshakes = ints(p + "handshake_ms")
        val latency = latencyMs ?: handshakes.takeIf { it.isNotEmpty() }?.average()?.toInt()
        return ServerMetrics(ints(p + "samples"), rate, latency, priority)
    }

    /** Stamps of [key] within the last [windowMs]. */
    @Synchronized
    fun recentCount(windowMs: Long, key: String): Int {
        val now = System.currentTimeMillis()
        return longs(stampKey(key)).count { (now - it) in 0 until windowMs }
    }

    /** Adds a stamp to [key], dropping the ones older than [windowMs]. */
    @Synchronized
    fun stamp(windowMs: Long, key: String) {
        val now = System.currentTimeMillis()
        val kept = longs(stampKey(key)).filter { (now - it) in 0 until windowMs } + now
        prefs.edit().putString(stampKey(key), kept.takeLast(MAX_TIMES).joinToString(",")).apply()
    }

    /** Successes of [serverId] on [bucketKey] in the 24 hours before [nowMs]. */
    @Synchronized
    fun successCount(bucketKey: String, serverId: String, nowMs: Long): Int =
        longs(serverKey(bucketKey, serverId) + "success_times").count { (nowMs - it) in 0 until SUCCESS_WINDOW_MS }

    fun snapshotFor(network: NetworkType): Snapshot? {
        val id = prefs.getString("preferred_${network.name}", null) ?: return null
        return Snapshot(id)
    }

    fun recordPreferred(network: NetworkType, variantId: String) {
        prefs.edit().putString("preferred_${network.name}", variantId).apply()
    }

    private fun ints(key: String): List<Int> =
        prefs.getString(key, null)?.split(',')?.mapNotNull { it.trim().toIntOrNull() }.orEmpty()

    private fun longs(key: String): List<Long> =
        prefs.getString(key, null)?.split(',')?.mapNotNull { it.trim().toLongOrNull() }.orEmpty()

    private fun stampKey(key: String) = "stamp_$key"

    companion object {
        private const val MAX_SAMPLES = 10
        private const val MAX_TIMES = 200
        private const val SUCCESS_WINDOW_MS = 86_400_000L

        /** Prefix of every key of [serverId] on [bucketKey]; ends in "_". */
        fun serverKey(bucketKey: String, serverId: String): String = "srv_${bucketKey}_${serverId}_"
    }
}
