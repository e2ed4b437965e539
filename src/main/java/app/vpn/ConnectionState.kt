package app.vpn

/** State of the VPN service as the UI shows it. */
enum class ConnectionState { Disconnected, Connecting, Connected, Reconnecting, Failed }
