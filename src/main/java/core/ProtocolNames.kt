package core

import java.util.Locale

/** Maps a catalog transport name to the key of the runner that carries it. */
fun canonicalProtocol(transport: String): String {
    val t = transport.trim().lowercase(Locale.ROOT)
    return when {
        t == "amneziawg" || t == "awg" -> "amneziawg"
        t == "wireguard" || t == "wg" -> "wireguard"
        "udp2raw" in t -> "wireguard_udp2raw"
        t.startsWith("xray") || t.startsWith("vless") -> "vless"
        t.startsWith("hysteria") || t == "hy2" -> "hysteria2"
        t.startsWith("tuic") -> "tuic"
        t.startsWith("aminyx") -> "aminyx"
        else -> t
    }
}
