package com.drarirel.app.data

import catalog.ProfileSource
import core.VpnProfile

/** How a profile's packets travel on the wire. */
enum class VpnTransport { UDP, FAKE_TCP, TCP_REALITY, TCP_TLS, XHTTP, GRPC, WS, QUIC }

/** One concrete profile to try: a server profile with the port, MTU and transport it uses. */
data class PreparedVpnProfile(
    val id: String,
    val server: VpnProfile,
    val source: ProfileSource,
    val transport: VpnTransport,
    val port: Int?,
    val mtu: Int?,
    val host: String?,
    val profileName: String,
)
