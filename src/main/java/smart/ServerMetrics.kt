package smart

/**
 * What ranking knows about a server on one network bucket: recent health scores (0..100), the
 * success rate in percent (null before any result), a latency and the catalog priority.
 */
data class ServerMetrics(
    val samples: List<Int>,
    val successRate: Double?,
    val latencyMs: Int?,
    val priority: Int,
)
