package catalog

import app.vpn.ServerConfig

/** One route of the catalog: a server and one of its transports. */
data class ServerTransport(val server: ServerConfig, val transport: String)
