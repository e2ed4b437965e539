package app.vpn

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * The user's and the build's settings. The backend URL, the probe URL and the folder the cores are
 * launched from are settings, so a run can point them at its own machine.
 */
class VpnSettings(context: Context) {
    val prefs: SharedPreferences = context.getSharedPreferences("drarirel_settings", Context.MODE_PRIVATE)

    /** A boolean setting with the state the UI and TunnelStateSupplier read. */
    class Flag(prefs: SharedPreferences, key: String) {
        @JvmField
        val state = MutableStateFlow(prefs.getBoolean(key, false))
    }

    /** Aminyx beta enabled. */
    @JvmField
    val primaryFlag = Flag(prefs, "aminyx_enabled")

    /** Aminyx beta explicit: no fallback to the ordinary protocols. */
    @JvmField
    val secondaryFlag = Flag(prefs, "aminyx_explicit")

    val backendUrl: String get() = prefs.getString("backend_url", "").orEmpty().trimEnd('/')
    val probeUrl: String get() = prefs.getString("probe_url", "").orEmpty()
    val nativeLibDir: String? =
        prefs.getString("native_lib_dir", null) ?: context.applicationInfo?.nativeLibraryDir

    fun preferredServerId(): String? = prefs.getString("preferred_server_id", null)

    fun preferredProtocol(): String? = prefs.getString("preferred_protocol", null)
}
