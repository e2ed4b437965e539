package app.net

import app.vpn.NetworkType

/** Stats bucket of a network: the network type, and on cellular also the operator. */
fun networkBucket(network: NetworkType, carrier: String?): String =
    if (network == NetworkType.CELLULAR && !carrier.isNullOrBlank()) "CELLULAR:${carrier.trim()}" else network.name
