package scoring

import app.vpn.ServerConfig
import smart.ServerMetrics

/** Ranks servers by smartScore, best first. */
fun rankByScore(servers: List<ServerConfig>, metricsOf: (ServerConfig) -> ServerMetrics): List<ServerConfig> =
    servers.sortedByDescending { smartScore(metricsOf(it)) }
