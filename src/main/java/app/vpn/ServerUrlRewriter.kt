package app.vpn

import java.net.URLEncoder

/** Rewrites a share-link profile (scheme://user@host:port?query#name) for another route. */
object ServerUrlRewriter {
    /**
     * Sets the port, and the sni, serviceName and path query values that are given; other values
     * stay. Text that is not a share link comes back unchanged.
     */
    fun rewrite(config: String, port: Int, sni: String?, serviceName: String?, path: String?): String {
        val schemeEnd = config.indexOf("://")
        if (schemeEnd < 0) return config
        val fragment = config.substringAfter('#', "")
        val body = config.substringBefore('#')
        val authority = body.substringBefore('?')
        val query = body.substringAfter('?', "")
        val hostEnd = authority.lastIndexOf(':')
        if (hostEnd <= authority.indexOf('@').coerceAtLeast(schemeEnd + 2)) return config
        val params = LinkedHashMap<String, String>()
        query.split('&').filter { it.isNotEmpty() }.forEach { params[it.substringBefore('=')] = it.substringAfter('=', "") }
        sni?.let { params["sni"] = enc(it) }
        serviceName?.let { params["serviceName"] = enc(it) }
        path?.let { params["path"] = enc(it) }
        val newQuery = params.entries.joinToString("&") { "${it.key}=${it.value}" }
        return authority.substring(0, hostEnd) + ":" + port +
            (if (newQuery.isEmpty()) "" else "?$newQuery") +
            (if (fragment.isEmpty()) "" else "#$fragment")
    }

    private fun enc(value: String) = URLEncoder.encode(value, "UTF-8")
}
