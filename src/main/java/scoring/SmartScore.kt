package scoring

import smart.ServerMetrics

/**
 * Score 0..100 of a server in a bucket: recent health, success rate, latency and catalog priority.
 * What is not known yet counts as a middling 50.
 */
fun smartScore(metrics: ServerMetrics): Double {
    val health = if (metrics.samples.isEmpty()) 50.0 else ScoreMath.mean(metrics.samples)
    val success = metrics.successRate ?: 50.0
    val latency = metrics.latencyMs?.let { (100.0 - it / 10.0).coerceIn(0.0, 100.0) } ?: 50.0
    val priority = metrics.priority.coerceIn(0, 100).toDouble()
    return 0.35 * health + 0.35 * success + 0.2 * latency + 0.1 * priority
}
