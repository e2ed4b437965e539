package com.drarirel.app.vpn

import core.ProxyCoreRunner
import core.VpnProfile
import core.parseProxyUrl
import java.io.File
import org.json.JSONObject

/** Runs an aminyx:// profile (TLS over TCP) on the aminyx core, with the tun and tun2socks in front. */
class AminyxRunner : ProxyCoreRunner("aminyx", "libaminyx.so") {

    override fun coreConfig(profile: VpnProfile, listenHost: String, port: Int): String {
        val url = parseProxyUrl(profile.configText, "aminyx")
        val server = JSONObject().put("address", url.host).put("port", url.port).put("token", url.user)
            .put("sni", url.params["sni"] ?: url.host)
        return JSONObject()
            .put("log", JSONObject().put("level", "info"))
            .put("server", server)
            .put("socks", JSONObject().put("listen", listenHost).put("port", port))
            .toString(2)
    }

    override fun coreArgs(configFile: File): List<String> = listOf("-c", configFile.path)
}
