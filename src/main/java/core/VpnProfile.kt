package core

import app.vpn.VpnProtocol

/** A server's profile for one transport, as the backend hands it out. [id] is the server id. */
data class VpnProfile(
    val id: String,
    val name: String,
    val configText: String,
    val protocol: VpnProtocol,
    val options: Map<String, String>,
) {
    /** User id of a share-link profile (scheme://<uuid>@host...); empty for other configs. */
    val uuid: String
        get() = if ("://" in configText) configText.substringAfter("://").substringBefore('@') else ""
}
