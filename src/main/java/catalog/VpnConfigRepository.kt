/*
 * Talks to the backend and remembers which route worked on each network type. Backend calls build
 * URLs from settings.backendUrl through BackendHttp, check the status themselves and turn the JSON
 * into ServerConfig or VpnProfile values, each config passing validateConfig first. Each network
 * type has one cached route, stored as JSON under route_<TYPE>, and a list of rejected route ids
 * under rejected_<TYPE>, capped at MAX_REJECTED. markValidated saves a route and lifts its
 * rejection, markRejected drops it and adds its id, and cachedProfile refuses ids on that list.
 * toCandidate derives transport, host, port, MTU and an id that includes a hash of the config
 * text, so a changed config counts as a new route.
 */
package catalog

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import app.vpn.NetworkType
import app.vpn.ServerConfig
import app.vpn.VpnProtocol
import app.vpn.VpnSettings
import com.drarirel.app.data.PreparedVpnProfile
import com.drarirel.app.data.VpnTransport
import core.VpnProfile
import core.canonicalProtocol
import core.parseProxyUrl
import java.io.File
import java.io.IOException
import java.net.URLEncoder
import java.util.Locale
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import smart.ReconnectStatsStore

/**
 * Profiles and routes: the backend client (catalog, a server's profile per transport, emergency
 * profiles, report intake), the route that last worked on each network type, and the saved
 * profile of older app versions.
 */
class VpnConfigRepository(
    private val context: Context,
    private val settings: VpnSettings,
    private val registry: ConnectionSettings,
    private val stats: ReconnectStatsStore,
) {
    /** The repository's own preferences (cached routes, migration flags, stored protocols). */
    class PrefsStore(val prefs: SharedPreferences)

    /**
     * A preferences file separate from the settings and the catalog; the private prefs getter
     * reads through it.
     */
    val prefsStore = PrefsStore(context.getSharedPreferences("drarirel_profiles", Context.MODE_PRIVATE))

    // --- backend ---

    /** The backend's catalog of servers. The caller decides whether to keep it in the registry. */
    suspend fun refreshCatalog(): List<ServerConfig> {
        /**
         * base throws IOException for an empty backend URL, so with no backend set every call
         * fails like a network error.
         */
        val base = BackendHttp.base(settings.backendUrl)
        val resp = BackendHttp.get("$base/v1/servers")
        /**
         * Only 200 counts as success here; other 2xx codes fail too.
         */
        if (resp.code != 200) throw IOException("catalog: HTTP ${resp.code}")
        val servers = try {
            // A body without "servers" yields an empty list, not an error; connect only replaces
            // the registry on a non-empty list.
            parseServers(JSONObject(resp.body).optJSONArray("servers") ?: JSONArray())
        } catch (e: JSONException) {
            // JSON errors are rewrapped as IOException so callers catch a single type.
            throw IOException("catalog: bad JSON: ${e.message}", e)
        }
        Log.i(TAG, "Catalog fetched: ${servers.map { it.id }}")
        return servers
    }

    /**
     * The server's profile for [transport]. Throws PaywallException when the backend answers with
     * the paywall status, IOException for any other failure.
     */
    suspend fun fetchServerProfile(server: ServerConfig, transport: String): VpnProfile {
        val base = BackendHttp.base(settings.backendUrl)
        // encode turns a space into %20 in both the path and the query, e.g. "de 1" becomes
        // "de%201".
        val resp = BackendHttp.get("$base/v1/servers/${encode(server.id)}/profile?transport=${encode(transport)}")
        when (resp.code) {
            200 -> Unit
            // PaywallException extends IOException, so a caller that must tell it apart has to
            // catch it before IOException.
            402 -> throw PaywallException("server ${server.id} requires a subscription")
            else -> throw IOException("profile ${server.id}/$transport: HTTP ${resp.code}")
        }
        val profile = try {
            // The requested transport is only a fallback for a body that names none.
            parseProfile(JSONObject(resp.body), transport)
        } catch (e: JSONException) {
            throw IOException("profile ${server.id}/$transport: bad JSON: ${e.message}", e)
        } catch (e: IllegalArgumentException) {
            // Config validation and unknown protocols raise IllegalArgumentException, which is
            // surfaced as IOException here.
            throw IOException("profile ${server.id}/$transport: ${e.message}", e)
        }
        Log.i(TAG, "Fetched profile server=${server.id} transport=$transport protocol=${profile.protocol}")
        return profile
    }

    /** Last-resort profiles; entries that don't parse are skipped. */
    suspend fun fetchEmergencyProfiles(): List<VpnProfile> {
        val base = BackendHttp.base(settings.backendUrl)
        val resp = BackendHttp.get("$base/v1/emergency")
        if (resp.code != 200) throw IOException("emergency: HTTP ${resp.code}")
        val array = try {
            JSONObject(resp.body).optJSONArray("profiles") ?: JSONArray()
        } catch (e: JSONException) {
            throw IOException("emergency: bad JSON: ${e.message}", e)
        }
        val out = ArrayList<VpnProfile>()
        for (i in 0 until array.length()) {
            val o = array.optJSONObject(i) ?: continue
            try {
                // No caller asks for a transport here, so each entry supplies its own.
                val p = parseProfile(o, o.optString("transport"))
                // Marks the profile as emergency in a new options map; an existing "emergency"
                // option is overwritten.
                out.add(p.copy(options = p.options + ("emergency" to "true")))
            } catch (e: Exception) {
                Log.w(TAG, "Skipping emergency profile #$i: ${e.message}")
            }
        }
        Log.i(TAG, "Emergency profiles: ${out.map { "${it.id}/${it.options["transport"]}" }}")
        return out
    }

    suspend fun postReport(report: JSONObject) {
        val base = BackendHttp.base(settings.backendUrl)
        val resp = BackendHttp.post("$base/v1/reports", report.toString())
        // Unlike the catalog call, any 2xx is accepted, and the body is ignored.
        if (resp.code !in 200..299) throw IOException("report: HTTP ${resp.code}")
    }

    // --- cached route per network ---

    /** The route that last connected on [network], or null. */
    @Synchronized
    fun cachedProfile(network: NetworkType): PreparedVpnProfile? {
        val raw = prefs.getString(routeKey(network), null) ?: return null
        val route = try {
            val o = JSONObject(raw)
            // A missing source means Network. An unknown name makes valueOf throw, which deletes
            // the route below.
            val source = ProfileSource.valueOf(o.optString("source", ProfileSource.Network.name))
            // The id is recomputed from the stored profile; the same config text gives back the id
            // it had when saved.
            toCandidate(profileFromJson(o.getJSONObject("profile")), source)
        } catch (e: Exception) {
            Log.w(TAG, "Dropping unreadable ${network.name} cached route: ${e.message}")
            // The unreadable route is removed so later calls do not parse and log it again.
            prefs.edit().remove(routeKey(network)).apply()
            return null
        }
        // Checked on the recomputed id, the same id markRejected recorded.
        if (route.id in rejected(network)) {
            Log.i(TAG, "Cached ${network.name} route ${route.id} was rejected; not offering it")
            return null
        }
        return route
    }

    /** True when the profile's host is the ingress (address host) of a server in the catalog. */
    fun isOnPreferredIngress(network: NetworkType, profile: PreparedVpnProfile): Boolean {
        // A profile whose config yielded no host is never on an ingress.
        val host = profile.host
        val on = host != null &&
            registry.servers().any { host.equals(splitHostPort(it.address).first, ignoreCase = true) }
        if (!on) Log.i(TAG, "Ingress check ${network.name}: host=$host is no catalog server's ingress")
        return on
    }

    /** Removes the cached route of [network] if it is [id] with [protocolKey]. */
    @Synchronized
    fun removeCached(network: NetworkType, id: String, protocolKey: String) {
        // Nothing to remove when there is no stored route or it cannot be read.
        val current = storedRoute(network) ?: return
        // Both parts must match, so the same id stored under another protocol key stays.
        if (current.first == id && current.second == protocolKey) {
            prefs.edit().remove(routeKey(network)).apply()
            Log.i(TAG, "Removed ${network.name} cached route $id")
        }
    }

    /** A profile connected on [network]: it becomes the network's cached route. */
    fun recordConnect(network: NetworkType, profile: PreparedVpnProfile, connectMs: Int) {
        Log.i(TAG, "Connected ${network.name} via ${profile.id} in ${connectMs}ms")
        // connectMs is only logged, here and in markValidated.
        markValidated(network, profile, connectMs)
    }

    /**
     * A profile proved healthy on [network] (after a connect, or a network switch it survived): it
     * is saved as the network's cached route and as the preferred variant there.
     */
    @Synchronized
    fun markValidated(network: NetworkType, profile: PreparedVpnProfile, connectMs: Int?) {
        // Overwrites whatever route the network had before.
        saveRoute(network, profile)
        val rejected = rejected(network)
        // A route that proves healthy again is taken off the rejected list.
        if (profile.id in rejected) {
            putRejected(network, rejected - profile.id)
        }
        stats.recordPreferred(network, profile.id)
        Log.i(TAG, "Validated ${network.name} route ${profile.id} connectMs=${connectMs ?: "-"}")
    }

    /** The profile's data path died on [network]: it is no longer the cached route there. */
    @Synchronized
    fun markRejected(network: NetworkType, profile: PreparedVpnProfile) {
        // Only the stored route with this id is dropped; a different cached route stays.
        if (storedRoute(network)?.first == profile.id) {
            prefs.edit().remove(routeKey(network)).apply()
            Log.w(TAG, "Removed rejected ${network.name} cached route ${profile.id}")
        }
        // The set keeps insertion order, and takeLast keeps the newest 20: with 20 ids stored, a
        // new one pushes out the oldest. An id already present keeps its old position.
        putRejected(network, (rejected(network) + profile.id).toList().takeLast(MAX_REJECTED))
    }

    // --- legacy ---

    /** Where older versions saved the active profile of a protocol. */
    fun profileFile(name: String): File = File(context.filesDir, "profiles/$name.conf")

    /** Protocol older versions stored for the saved profile [name]; the name itself by default. */
    fun storedProtocol(name: String): String =
        prefs.getString("stored_protocol_$name", null)?.takeIf { it.isNotBlank() } ?: name

    /**
     * Same as toCandidate, reachable through an instance.
     */
    fun toVariant(profile: VpnProfile, source: ProfileSource): PreparedVpnProfile = toCandidate(profile, source)

    private val prefs: SharedPreferences get() = prefsStore.prefs

    private fun saveRoute(network: NetworkType, profile: PreparedVpnProfile) {
        // The protocol key is stored next to the full profile so storedRoute can compare it
        // without rebuilding the profile.
        val o = JSONObject()
            .put("id", profile.id)
            .put("protocol_key", protocolKey(profile.server.protocol))
            .put("source", profile.source.name)
            .put("profile", profileToJson(profile.server))
        prefs.edit().putString(routeKey(network), o.toString()).apply()
    }

    /** (id, protocol key) of the stored route, without rebuilding it. */
    private fun storedRoute(network: NetworkType): Pair<String, String>? {
        val raw = prefs.getString(routeKey(network), null) ?: return null
        return try {
            val o = JSONObject(raw)
            // A missing id throws and yields null; a missing protocol key reads as "".
            o.getString("id") to o.optString("protocol_key")
        } catch (e: JSONException) {
            null
        }
    }

    /**
     * An unreadable list reads as empty but is left in place. The LinkedHashSet keeps the stored
     * order that markRejected's trimming relies on.
     */
    private fun rejected(network: NetworkType): Set<String> {
        val raw = prefs.getString("rejected_${network.name}", null) ?: return emptySet()
        return try {
            JSONArray(raw).strings().toCollection(LinkedHashSet())
        } catch (e: JSONException) {
            emptySet()
        }
    }

    private fun putRejected(network: NetworkType, ids: Collection<String>) {
        prefs.edit().putString("rejected_${network.name}", JSONArray(ids).toString()).apply()
    }

    /**
     * One slot per NetworkType name, e.g. "route_WIFI"; NONE gets a slot too.
     */
    private fun routeKey(network: NetworkType) = "route_${network.name}"

    companion object {
        private const val TAG = "VpnConfigRepository"
        private const val MAX_REJECTED = 20

        /** Runner key of a protocol. */
        fun protocolKey(protocol: VpnProtocol): String = protocol.name.lowercase(Locale.ROOT)

        /** Protocol of a transport or runner name; throws IllegalArgumentException for others. */
        fun parseProtocol(name: String): VpnProtocol = when (canonicalProtocol(name)) {
            "amneziawg" -> VpnProtocol.AmneziaWG
            "wireguard", "wireguard_udp2raw" -> VpnProtocol.WireGuard
            "vless" -> VpnProtocol.VLESS
            "hysteria2" -> VpnProtocol.Hysteria2
            "tuic" -> VpnProtocol.TUIC
            "aminyx" -> VpnProtocol.Aminyx
            else -> throw IllegalArgumentException("unknown protocol: $name")
        }

        /** Throws IllegalArgumentException when [config] is not a config of [protocol]. */
        fun validateConfig(config: String, protocol: String) {
            // Blank text is rejected before any protocol-specific check.
            require(config.isNotBlank()) { "empty config" }
            when (val key = canonicalProtocol(protocol)) {
                "wireguard", "amneziawg", "wireguard_udp2raw" -> {
                    // parseIni lowercases section and key names, so [Interface] and PrivateKey
                    // match in any case.
                    val ini = parseIni(config)
                    val iface = ini["interface"] ?: throw IllegalArgumentException("$key: no [Interface] section")
                    val peer = ini["peer"] ?: throw IllegalArgumentException("$key: no [Peer] section")
                    require(!iface["privatekey"].isNullOrBlank()) { "$key: no PrivateKey" }
                    require(!peer["publickey"].isNullOrBlank()) { "$key: no PublicKey" }
                    // The first Peer needs an Endpoint with a host and a port in 1..65535:
                    // "h:51820" passes, "h" fails.
                    val (host, port) = splitHostPort(peer["endpoint"].orEmpty())
                    require(!host.isNullOrBlank() && port != null) { "$key: bad Endpoint" }
                }
                "vless" -> requireUrl(config, key, "vless")
                "hysteria2" -> requireUrl(config, key, "hysteria2", "hy2")
                "tuic" -> requireUrl(config, key, "tuic")
                "aminyx" -> requireUrl(config, key, "aminyx")
                else -> throw IllegalArgumentException("unsupported protocol: $protocol")
            }
        }

        /** Builds the concrete profile: transport, port, host and MTU read from the config text. */
        fun toCandidate(profile: VpnProfile, source: ProfileSource): PreparedVpnProfile {
            val text = profile.configText
            val transport: VpnTransport
            var host: String? = null
            var port: Int? = null
            var mtu: Int? = null
            when (profile.protocol) {
                VpnProtocol.WireGuard, VpnProtocol.AmneziaWG -> {
                    val ini = parseIni(text)
                    // Host and port come from the first Peer's Endpoint and stay null when it is
                    // missing or malformed.
                    val endpoint = splitHostPort(ini["peer"]?.get("endpoint").orEmpty())
                    host = endpoint.first
                    port = endpoint.second
                    // An MTU that is not a number is treated as absent.
                    mtu = ini["interface"]?.get("mtu")?.toIntOrNull()
                    // The udp2raw variant parses as plain WireGuard; only options["transport"]
                    // marks it, and that picks FAKE_TCP.
                    val udp2raw = profile.options["transport"]
                        ?.let { canonicalProtocol(it) == "wireguard_udp2raw" } == true
                    transport = if (udp2raw) VpnTransport.FAKE_TCP else VpnTransport.UDP
                }
                VpnProtocol.VLESS -> {
                    val url = urlOrNull(text)
                    host = url?.host
                    port = url?.port
                    // A missing type means tcp. An unparseable URL also ends here as tcp with no
                    // security, and so as TCP_REALITY.
                    val type = url?.params?.get("type")?.lowercase(Locale.ROOT) ?: "tcp"
                    val security = url?.params?.get("security")?.lowercase(Locale.ROOT)
                    transport = when (type) {
                        "xhttp", "splithttp" -> VpnTransport.XHTTP
                        "grpc" -> VpnTransport.GRPC
                        "ws", "websocket" -> VpnTransport.WS
                        else -> if (security == "tls") VpnTransport.TCP_TLS else VpnTransport.TCP_REALITY
                    }
                }
                VpnProtocol.Hysteria2, VpnProtocol.TUIC, VpnProtocol.Aminyx -> {
                    val url = urlOrNull(text)
                    host = url?.host
                    port = url?.port
                    transport = if (profile.protocol == VpnProtocol.Aminyx) VpnTransport.TCP_TLS else VpnTransport.QUIC
                }
            }
            // Eight hex digits of the config text's hash; a negative hash prints in two's
            // complement, e.g. -1 as ffffffff.
            val hash = String.format(Locale.ROOT, "%08x", text.hashCode())
            // E.g. profile "de1", WireGuard over UDP on port 51820 with no MTU gives
            // "de1/wireguard/UDP/51820/-/" plus the hash.
            val id = "${profile.id}/${protocolKey(profile.protocol)}/${transport.name}/${port ?: "-"}/${mtu ?: "-"}/$hash"
            return PreparedVpnProfile(id, profile, source, transport, port, mtu, host, profile.name)
        }

        /** A profile of the backend's JSON; the transport it was asked for goes into its options. */
        private fun parseProfile(o: JSONObject, transport: String): VpnProfile {
            // A missing id or config throws JSONException, which callers rewrap as IOException.
            val id = o.getString("id")
            // The body's own transport wins over the requested one.
            val t = o.optString("transport").ifBlank { transport }
            // Without a protocol field, the protocol is taken from the transport name.
            val key = o.optString("protocol").ifBlank { canonicalProtocol(t) }
            val config = o.getString("config")
            validateConfig(config, key)
            val options = LinkedHashMap<String, String>()
            o.optJSONObject("options")?.let { opts ->
                for (name in opts.keys()) {
                    // JSON null options are skipped; other values are kept as their string form.
                    if (!opts.isNull(name)) options[name] = opts.get(name).toString()
                }
            }
            // A transport already in the options is kept, not replaced.
            if (t.isNotBlank() && "transport" !in options) options["transport"] = t
            return VpnProfile(id, o.optString("name").ifBlank { id }, config, parseProtocol(key), options)
        }

        /**
         * The protocol is written as the enum name, e.g. "AmneziaWG", which profileFromJson reads
         * back with valueOf, not parseProtocol.
         */
        private fun profileToJson(p: VpnProfile): JSONObject {
            val options = JSONObject()
            p.options.forEach { (k, v) -> options.put(k, v) }
            return JSONObject()
                .put("id", p.id)
                .put("name", p.name)
                .put("config", p.configText)
                .put("protocol", p.protocol.name)
                .put("options", options)
        }

        private fun profileFromJson(o: JSONObject): VpnProfile {
            val options = LinkedHashMap<String, String>()
            o.optJSONObject("options")?.let { opts ->
                for (name in opts.keys()) options[name] = opts.optString(name)
            }
            return VpnProfile(
                o.getString("id"),
                o.optString("name"),
                o.getString("config"),
                VpnProtocol.valueOf(o.getString("protocol")),
                options,
            )
        }

        /**
         * URLEncoder encodes a literal plus as %2B first, so this replace only turns the spaces it
         * wrote as "+" into %20.
         */
        private fun encode(s: String): String = URLEncoder.encode(s, "UTF-8").replace("+", "%20")

        /** INI sections (lowercase name) of their first occurrence, keys lowercase. */
        private fun parseIni(text: String): Map<String, Map<String, String>> {
            val out = LinkedHashMap<String, MutableMap<String, String>>()
            // Lines before the first section header are dropped, since there is no section yet to
            // hold them.
            var section: MutableMap<String, String>? = null
            for (raw in text.lineSequence()) {
                val line = raw.trim()
                if (line.isEmpty() || line.startsWith("#") || line.startsWith(";")) continue
                if (line.startsWith("[") && line.endsWith("]")) {
                    val name = line.substring(1, line.length - 1).trim().lowercase(Locale.ROOT)
                    // Only the first section of a name counts (the first [Peer]).
                    section = if (name in out) null else LinkedHashMap<String, String>().also { out[name] = it }
                    continue
                }
                val eq = line.indexOf('=')
                // Lines with no '=', or that start with one, are skipped.
                if (eq <= 0) continue
                val key = line.substring(0, eq).trim().lowercase(Locale.ROOT)
                // Splits at the first '=', so "PrivateKey = abc=" keeps "abc=". When a key repeats
                // in a section, its first value wins.
                section?.putIfAbsent(key, line.substring(eq + 1).trim())
            }
            return out
        }

        /** The share URL of a profile of any scheme; null when it isn't one. */
        private fun urlOrNull(text: String) = try {
            // A parse failure gives null, which leaves host and port null in toCandidate.
            parseProxyUrl(text)
        } catch (e: IllegalArgumentException) {
            null
        }

        private fun requireUrl(config: String, key: String, vararg schemes: String) {
            try {
                // Only the listed schemes pass; hysteria2 also accepts hy2.
                parseProxyUrl(config, *schemes)
            } catch (e: IllegalArgumentException) {
                // The error message is prefixed with the protocol key.
                throw IllegalArgumentException("$key: ${e.message}")
            }
        }

        /** "host:port" or "[v6]:port" -> (host, port); port null when absent or out of range. */
        internal fun splitHostPort(s: String): Pair<String?, Int?> {
            val v = s.trim()
            if (v.isEmpty()) return null to null
            if (v.startsWith("[")) {
                val close = v.indexOf(']')
                // An unclosed bracket gives neither host nor port.
                if (close < 0) return null to null
                val host = v.substring(1, close)
                // "[::1]:443" gives ("::1", 443), and "[::1]" gives ("::1", null).
                val port = v.substring(close + 1).removePrefix(":").toIntOrNull()?.takeIf { it in 1..65535 }
                return host.ifEmpty { null } to port
            }
            val colon = v.lastIndexOf(':')
            // With no colon, the whole text is the host.
            if (colon < 0) return v to null
            // A port outside 1..65535 becomes null: "h:70000" gives ("h", null).
            val port = v.substring(colon + 1).toIntOrNull()?.takeIf { it in 1..65535 }
            // ":443" gives (null, 443).
            return v.substring(0, colon).ifEmpty { null } to port
        }
    }
}
