package com.drarirel.app.vpn

import core.ProxyCoreRunner
import core.VpnProfile
import core.parseProxyUrl
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/**
 * Runs a vless:// profile (every xray_* transport) on the xray core, with the tun and tun2socks
 * in front of its local SOCKS5 port.
 */
class VlessRunner : ProxyCoreRunner("xray", "libxray.so") {

    /**
     * An unknown security or type value, or a reality URL without pbk, throws
     * IllegalArgumentException, which ProxyCoreRunner.start reports as a bad config.
     */
    override fun coreConfig(profile: VpnProfile, listenHost: String, port: Int): String {
        val url = parseProxyUrl(profile.configText, "vless")
        val params = url.params
        val network = params["type"] ?: "tcp"
        val security = params["security"] ?: "none"
        val sni = params["sni"] ?: url.host
        val stream = JSONObject().put("network", network).put("security", security)
        when (security) {
            "reality" -> {
                val key = requireNotNull(params["pbk"]) { "reality without pbk" }
                // fp may be absent; JSONObject.put with a null value removes the key, so no
                // fingerprint field is written then.
                stream.put(
                    "realitySettings",
                    JSONObject().put("serverName", sni).put("publicKey", key).put("shortId", params["sid"] ?: "")
                        .put("fingerprint", params["fp"])
                )
            }
            "tls" -> stream.put("tlsSettings", JSONObject().put("serverName", sni).put("fingerprint", params["fp"]))
            "none" -> Unit
            else -> throw IllegalArgumentException("unknown security=$security")
        }
        when (network) {
            "tcp" -> Unit
            "xhttp" -> stream.put("xhttpSettings", JSONObject().put("path", params["path"] ?: "/"))
            "grpc" -> stream.put("grpcSettings", JSONObject().put("serviceName", params["serviceName"] ?: ""))
            "ws" -> stream.put("wsSettings", JSONObject().put("path", params["path"] ?: "/"))
            else -> throw IllegalArgumentException("unknown type=$network")
        }
        // encryption defaults to none, and a missing flow is left out of the user in the same way.
        val user = JSONObject().put("id", url.user).put("encryption", params["encryption"] ?: "none")
            .put("flow", params["flow"])
        val server = JSONObject().put("address", url.host).put("port", url.port).put("users", JSONArray().put(user))
        // udp true lets the SOCKS inbound carry UDP as well as TCP.
        val inbound = JSONObject().put("tag", "socks-in").put("listen", listenHost).put("port", port)
            .put("protocol", "socks").put("settings", JSONObject().put("auth", "noauth").put("udp", true))
        val outbound = JSONObject().put("tag", "proxy").put("protocol", "vless")
            .put("settings", JSONObject().put("vnext", JSONArray().put(server)))
            .put("streamSettings", stream)
        // The output is indented by two spaces so the config file stays readable.
        return JSONObject()
            .put("log", JSONObject().put("loglevel", "info"))
            .put("inbounds", JSONArray().put(inbound))
            .put("outbounds", JSONArray().put(outbound))
            .toString(2)
    }

    override fun coreArgs(configFile: File): List<String> = listOf("run", "-c", configFile.path)
}
