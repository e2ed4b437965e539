/*
 * Keeps the backend's lists of disabled server ids and protocols. refresh fetches /v1/config,
 * normalizes both lists, saves them as JSON arrays in preferences, and then publishes them on
 * config. A new instance restores the saved lists through load, so config starts from the last
 * good fetch, or from empty lists.
 */
package smart

import android.content.Context
import android.util.Log
import app.vpn.VpnSettings
import catalog.BackendHttp
import catalog.strings
import java.io.IOException
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/** Server ids and protocols the backend has switched off. */
data class RemoteConfig(
    val disabledServerIds: List<String> = emptyList(),
    val disabledProtocols: List<String> = emptyList(),
)

/** The backend's remote config (GET /v1/config), kept in preferences so it outlives a restart. */
class ProfileStore(context: Context, private val settings: VpnSettings) {
    private val prefs = context.getSharedPreferences("drarirel_remote_config", Context.MODE_PRIVATE)

    /**
     * load runs during construction and reads prefs, so prefs must be declared above this field.
     * Kotlin initializes properties in declaration order, and moving this line up would use an
     * unset prefs.
     */
    private val _config = MutableStateFlow(load())
    val config: StateFlow<RemoteConfig> = _config.asStateFlow()

    /** Fetches the config; on failure the last one stays. */
    suspend fun refresh() {
        try {
            val base = BackendHttp.base(settings.backendUrl)
            val resp = BackendHttp.get("$base/v1/config")
            // A non-200 answer becomes an IOException so it takes the same path as a network
            // failure: it is logged, and the stored and published config stay as they were.
            if (resp.code != 200) throw IOException("HTTP ${resp.code}")
            val o = JSONObject(resp.body)
            val fresh = RemoteConfig(
                normalize(o.optJSONArray("disabledServerIds").strings()),
                normalize(o.optJSONArray("disabledProtocols").strings()),
            )
            // Preferences are written before the flow is updated, and both only after the whole
            // body has parsed. An IO or JSON failure therefore leaves neither changed.
            prefs.edit()
                .putString(KEY_SERVERS, JSONArray(fresh.disabledServerIds).toString())
                .putString(KEY_PROTOCOLS, JSONArray(fresh.disabledProtocols).toString())
                .apply()
            _config.value = fresh
            Log.i(TAG, "Remote config: disabledServers=${fresh.disabledServerIds} disabledProtocols=${fresh.disabledProtocols}")
        } catch (e: IOException) {
            Log.w(TAG, "Remote config refresh failed: ${e.message}")
        } catch (e: JSONException) {
            Log.w(TAG, "Remote config unreadable: ${e.message}")
        }
    }

    private fun load(): RemoteConfig = RemoteConfig(readList(KEY_SERVERS), readList(KEY_PROTOCOLS))

    private fun readList(key: String): List<String> {
        val raw = prefs.getString(key, null) ?: return emptyList()
        return try {
            // Saved lists are normalized again on read, so stored values compare in the same form
            // as fresh ones.
            normalize(JSONArray(raw).strings())
        } catch (e: JSONException) {
            emptyList()
        }
    }

    companion object {
        private const val TAG = "ProfileStore"
        private const val KEY_SERVERS = "disabled_server_ids"
        private const val KEY_PROTOCOLS = "disabled_protocols"

        /** Trimmed, lowercase, non-blank and distinct, so ids and protocol names compare as one form. */
        fun normalize(list: List<String>): List<String> =
            list.map { it.trim().lowercase(Locale.ROOT) }.filter { it.isNotBlank() }.distinct()
    }
}
