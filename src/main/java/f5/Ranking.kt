package f5

import app.vpn.ServerConfig
import scoring.smartScore
import smart.ServerMetrics

/** Ranks servers by smartScore, best first. */
fun G(servers: List<ServerConfig>, metricsOf: (ServerConfig) -> ServerMetrics): List<ServerConfig> =
    servers.sortedByDescending { smartScore(metricsOf(it)) }
