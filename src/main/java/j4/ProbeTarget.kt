package j4

import app.vpn.ServerConfig

/** A server and the transport its probe stands for. */
data class ProbeTarget(val server: ServerConfig, val transport: String)

/** Transports whose endpoint is TCP, so a connect to it tells whether the server answers. */
object ProbeTransports {
    val supported: Set<String> = setOf("xray_reality_tcp", "xray_xhttp", "xray_grpc", "xray_ws", "vless")
}
