/*
 * Helpers that match servers by id, ignoring case and spaces around the pick, and that test a
 * transport's canonical protocol name.
 */
package util

import app.vpn.ServerConfig
import core.canonicalProtocol

/** Servers whose id is [pick], ignoring case. */
fun matchingServers(pick: String, servers: List<ServerConfig>): List<ServerConfig> =
    servers.filter { it.id.equals(pick.trim(), ignoreCase = true) }

fun isAminyxTransport(transport: String): Boolean = canonicalProtocol(transport) == "aminyx"

fun isTuicTransport(transport: String): Boolean = canonicalProtocol(transport) == "tuic"
