package app.vpn

/** Outcome of one attempt's health check. The order is relied on by the failure scores. */
enum class ConnectResult(val description: String) {
    Healthy("tunnel healthy"),
    HandshakeFailed("no handshake with the server"),
    HttpProbeFailed("HTTP probe through the tunnel failed"),
    VpnUnreachable("probe host unreachable through the tunnel"),
    NoTraffic("no traffic through the tunnel"),
    DeadDataPath("handshake up but the data path is dead"),
}
