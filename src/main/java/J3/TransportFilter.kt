package J3

import core.canonicalProtocol

/**
 * Cellular order of transports: operators throttle UDP, so TCP transports go first, QUIC ones
 * after them, and plain UDP ones [udpRank] places back.
 */
class TransportFilter(private val udpRank: Int) : Comparator<String> {
    private fun rank(transport: String): Int = when (canonicalProtocol(transport)) {
        "vless", "aminyx" -> 0
        "hysteria2", "tuic" -> 1
        else -> udpRank
    }

    override fun compare(a: String, b: String): Int = rank(a).compareTo(rank(b))
}
