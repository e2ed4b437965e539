/*
 * Keeps the server catalog as a JSON array string in its own preferences and serves it through an
 * in-memory cache. servers() parses the stored string once and keeps the result, and
 * replaceServers writes the new list and swaps the cache together. parseServers and
 * ServerConfig.toJson are each other's inverse for the fields they cover. strings() normalises
 * every list field on the way in.
 */
package catalog

import android.content.Context
import android.util.Log
import app.vpn.ServerConfig
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * The server registry: the last catalog fetched from the backend, kept as JSON in the app's
 * preferences so a connect without network access to the backend still has servers.
 */
class ConnectionSettings(context: Context) {
    private val prefs = context.getSharedPreferences("drarirel_catalog", Context.MODE_PRIVATE)

    @Volatile
    private var cache: List<ServerConfig>? = null

    fun servers(): List<ServerConfig> {
        cache?.let { return it }
        val raw = prefs.getString(KEY_SERVERS, null)
        val list = if (raw.isNullOrBlank()) {
            emptyList()
        } else {
            try {
                parseServers(JSONArray(raw))
            } catch (e: JSONException) {
                Log.w(TAG, "Stored catalog unreadable: ${e.message}")
                emptyList()
            }
        }
        // An empty or unreadable catalog is cached as an empty list too, so the preferences are
        // not read again until replaceServers.
        cache = list
        return list
    }

    fun replaceServers(list: List<ServerConfig>) {
        val array = JSONArray()
        // toJson stores only the id, name, address, flag, priority and protocol lists. After a
        // reload, transport, country, load and pingMs come back as their defaults.
        list.forEach { array.put(it.toJson()) }
        prefs.edit().putString(KEY_SERVERS, array.toString()).apply()
        cache = list.toList()
        Log.i(TAG, "Catalog replaced: ${list.size} servers")
    }

    private companion object {
        const val TAG = "ConnectionSettings"
        const val KEY_SERVERS = "servers_json"
    }
}

/** Reads the servers of a catalog array; entries without an id are skipped. */
internal fun parseServers(array: JSONArray): List<ServerConfig> {
    val out = ArrayList<ServerConfig>()
    for (i in 0 until array.length()) {
        val o = array.optJSONObject(i) ?: continue
        val id = o.optString("id").trim()
        // A missing or blank id drops the entry, and a blank name falls back to the id.
        if (id.isEmpty()) continue
        out.add(
            ServerConfig(
                id = id,
                name = o.optString("name").ifBlank { id },
                address = o.optString("address"),
                flag = o.optString("flag"),
                protocols = o.optJSONArray("protocols").strings(),
                fallbackProtocols = o.optJSONArray("fallbackProtocols").strings(),
                extraProtocols = o.optJSONArray("extraProtocols").strings(),
                priority = o.optInt("priority", 0),
                transportOrder = o.optJSONArray("transportOrder").strings(),
            )
        )
    }
    return out
}

internal fun ServerConfig.toJson(): JSONObject = JSONObject()
    .put("id", id)
    .put("name", name)
    .put("address", address)
    .put("flag", flag)
    .put("protocols", JSONArray(protocols))
    .put("fallbackProtocols", JSONArray(fallbackProtocols))
    .put("extraProtocols", JSONArray(extraProtocols))
    .put("priority", priority)
    .put("transportOrder", JSONArray(transportOrder))

internal fun JSONArray?.strings(): List<String> {
    if (this == null) return emptyList()
    val out = ArrayList<String>(length())
    for (i in 0 until length()) {
        // Entries are trimmed and blank ones dropped, so [" vless ", ""] reads as ["vless"]; a
        // null array reads as empty.
        val s = optString(i).trim()
        if (s.isNotEmpty()) out.add(s)
    }
    return out
}
