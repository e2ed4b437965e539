/*
 * Protocol of a profile; its lowercased name is the runner key.
 */
package app.vpn

enum class VpnProtocol { WireGuard, AmneziaWG, VLESS, Hysteria2, TUIC, Aminyx }
