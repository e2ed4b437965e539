// Host stand-in: what the Android OS does around the app under Robolectric, shared by the run
// command and the tests: settings that point the app at the stand-ins, the active network and its
// callbacks, the device clock, and the services the app starts and stops.
package host

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import app.vpn.NetworkType
import backend.BackendStandIn
import com.drarirel.app.vpn.ReconnectHoldService
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo
import java.io.File
import java.time.Duration

class HostOs(private val out: (String) -> Unit = {}) {
    val app: Context get() = RuntimeEnvironment.getApplication()
    private var holdController: ServiceController<ReconnectHoldService>? = null
    var startId = 1
    private var clockSyncedAt = System.currentTimeMillis()

    /** Points the app at [backend] and at stubs/bin, with the Aminyx flags and preferences given. */
    fun writeSettings(backend: BackendStandIn, aminyx: String, server: String?, transport: String?) {
        val stubs = System.getProperty("stubs.dir")?.let(::File) ?: File(System.getProperty("user.dir"), "stubs")
        val edit = app.getSharedPreferences("drarirel_settings", Context.MODE_PRIVATE).edit()
            .putString("backend_url", backend.baseUrl)
            .putString("probe_url", backend.probeUrl)
            .putString("native_lib_dir", File(stubs, "bin").absolutePath)
            .putBoolean("aminyx_enabled", aminyx != "off")
            .putBoolean("aminyx_explicit", aminyx == "strict")
        server?.let { edit.putString("preferred_server_id", it) }
        transport?.let { edit.putString("preferred_protocol", it) }
        edit.commit()
    }

    /** Makes [type] the only, active network and tells the registered callbacks, as the OS would. */
    @Suppress("DEPRECATION") // NetworkInfo is what ShadowConnectivityManager keys the active network on.
    fun setNetwork(type: NetworkType) {
        val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val shadow = shadowOf(cm)
        val old = cm.activeNetwork
        shadow.clearAllNetworks()
        if (type == NetworkType.NONE || type == NetworkType.OTHER) {
            shadow.setActiveNetworkInfo(null)
            old?.let { net -> shadow.networkCallbacks.forEach { it.onLost(net) } }
            return
        }
        val wifi = type == NetworkType.WIFI
        val info = ShadowNetworkInfo.newInstance(
            android.net.NetworkInfo.DetailedState.CONNECTED,
            if (wifi) ConnectivityManager.TYPE_WIFI else ConnectivityManager.TYPE_MOBILE,
            0,
            true,
            android.net.NetworkInfo.State.CONNECTED,
        )
        shadow.setActiveNetworkInfo(info)
        val network = cm.activeNetwork!!
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addTransportType(if (wifi) NetworkCapabilities.TRANSPORT_WIFI else NetworkCapabilities.TRANSPORT_CELLULAR)
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
        shadow.setNetworkCapabilities(network, caps)
        for (callback in shadow.networkCallbacks) {
            if (old != null && old != network) callback.onLost(old)
            callback.onAvailable(network)
            callback.onCapabilitiesChanged(network, caps)
        }
    }

    /**
     * Polls [done] while running the main looper and the services the app starts; false on timeout.
     * The device clock (SystemClock) is moved on with the real one, as on a device.
     */
    fun waitUntil(timeoutMs: Long, stepMs: Long = 50L, done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            val now = System.currentTimeMillis()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - clockSyncedAt))
            clockSyncedAt = now
            runStartedServices()
            if (done()) return true
            if (System.currentTimeMillis() >= end) return false
            Thread.sleep(stepMs)
        }
    }

    /** What the OS does with startForegroundService / stopSelf of the hold service. */
    private fun runStartedServices() {
        holdController?.let {
            if (shadowOf(it.get()).isStoppedBySelf) {
                it.destroy()
                holdController = null
                out("os: ReconnectHoldService stopped")
            }
        }
        val shadowApp = shadowOf(RuntimeEnvironment.getApplication())
        while (true) {
            val intent = shadowApp.nextStartedService ?: break
            if (intent.component?.className != ReconnectHoldService::class.java.name) continue
            val controller = holdController
                ?: Robolectric.buildService(ReconnectHoldService::class.java, intent).create().also { holdController = it }
            controller.get().onStartCommand(intent, 0, startId++)
            out("os: ReconnectHoldService started (holds=${synchronized(ReconnectHoldService.holds) { ReconnectHoldService.holds.count }})")
        }
    }
}
