package core

import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/** Runs a tuic:// profile (QUIC) on the tuic core, with the tun and tun2socks in front. */
class TuicRunner : ProxyCoreRunner("tuic", "libtuic.so") {

    override fun coreConfig(profile: VpnProfile, listenHost: String, port: Int): String {
        val url = parseProxyUrl(profile.configText, "tuic")
        // The user part is split at the first colon only, so "u:p:q" gives password "p:q". With no
        // colon the password is null, which the require below rejects.
        val (uuid, password) = url.user.split(':', limit = 2).let { it[0] to it.getOrNull(1) }
        require(!password.isNullOrEmpty()) { "tuic needs uuid:password" }
        val relay = JSONObject()
            .put("server", url.hostPort)
            .put("uuid", uuid)
            .put("password", password)
            .put("congestion_control", url.params["congestion_control"] ?: "bbr")
            .put("sni", url.params["sni"])
        // A comma list such as "h3,h2" becomes a JSON array, and without alpn the key is left out.
        url.params["alpn"]?.let { alpn -> relay.put("alpn", JSONArray(alpn.split(','))) }
        return JSONObject()
            .put("relay", relay)
            .put("local", JSONObject().put("server", hostPort(listenHost, port)))
            .put("log_level", "info")
            .toString(2)
    }

    override fun coreArgs(configFile: File): List<String> = listOf("-c", configFile.path)
}
