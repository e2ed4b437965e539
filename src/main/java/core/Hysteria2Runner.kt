package core

import java.io.File
import org.json.JSONObject

/** Runs a hysteria2:// profile (QUIC) on the hysteria2 core, with the tun and tun2socks in front. */
class Hysteria2Runner : ProxyCoreRunner("hysteria2", "libhysteria2.so") {

    override fun coreConfig(profile: VpnProfile, listenHost: String, port: Int): String {
        val url = parseProxyUrl(profile.configText, "hysteria2", "hy2")
        val tls = JSONObject().put("sni", url.params["sni"] ?: url.host)
            .put("insecure", url.params["insecure"] == "1")
        return JSONObject()
            .put("server", url.hostPort)
            .put("auth", url.user)
            .put("tls", tls)
            .put("socks5", JSONObject().put("listen", hostPort(listenHost, port)))
            .toString(2)
    }

    override fun coreArgs(configFile: File): List<String> = listOf("client", "-c", configFile.path)
}
