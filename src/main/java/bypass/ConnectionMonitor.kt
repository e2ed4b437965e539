package bypass

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.VpnService
import android.util.Log
import app.vpn.NetworkType
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Watches the default network: whether there is one and its type. The WireGuard runners also use
 * it to hand the tunnel's underlying networks to the running VpnService.
 */
class ConnectionMonitor(context: Context) {
    private val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    private val _isConnected = MutableStateFlow(false)
    val isConnected: StateFlow<Boolean> = _isConnected.asStateFlow()

    private val _activeServer = MutableStateFlow(NetworkType.NONE)
    /** Type of the active network; NONE while there is none. */
    val activeServer: StateFlow<NetworkType> = _activeServer.asStateFlow()

    /** The running VpnService, set by the service while it is up. */
    @Volatile
    var vpnService: VpnService? = null

    private var registered = false

    private val callback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) = refresh()

        override fun onLost(network: Network) = refresh()

        override fun onCapabilitiesChanged(network: Network, networkCapabilities: NetworkCapabilities) {
            // The default network's own capabilities come with the call.
            publish(typeOf(networkCapabilities), true)
        }
    }

    init {
        refresh()
    }

    @Synchronized
    fun start() {
        if (!registered) {
            try {
                cm.registerDefaultNetworkCallback(callback)
                registered = true
            } catch (e: RuntimeException) {
                Log.w(TAG, "registerDefaultNetworkCallback failed: ${e.message}")
            }
        }
        refresh()
    }

    @Synchronized
    fun stop() {
        if (!registered) return
        try {
            cm.unregisterNetworkCallback(callback)
        } catch (e: RuntimeException) {
            Log.w(TAG, "unregisterNetworkCallback failed: ${e.message}")
        }
        registered = false
    }

    /** Reads the active network again. */
    @Suppress("DEPRECATION")
    fun refresh() {
        val network = cm.activeNetwork
        if (network == null) {
            publish(NetworkType.NONE, false)
            return
        }
        val info = cm.getNetworkInfo(network)
        if (info != null && !info.isConnected) {
            publish(NetworkType.NONE, false)
            return
        }
        val caps = cm.getNetworkCapabilities(network)
        val type = when {
            caps != null -> typeOf(caps)
            info?.type == ConnectivityManager.TYPE_WIFI -> NetworkType.WIFI
            info?.type == ConnectivityManager.TYPE_MOBILE -> NetworkType.CELLULAR
            else -> NetworkType.OTHER
        }
        publish(type, true)
    }

    /** Hands the tunnel's underlying networks to the running VpnService, if any. */
    fun setUnderlyingNetworks(networks: Array<Network>?) {
        val service = vpnService
        if (service == null) {
            Log.w(TAG, "setUnderlyingNetworks: no VpnService running")
            return
        }
        val ok = service.setUnderlyingNetworks(networks)
        Log.i(TAG, "setUnderlyingNetworks(${networks?.size ?: "default"}) ok=$ok")
    }

    private fun typeOf(caps: NetworkCapabilities): NetworkType = when {
        caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> NetworkType.WIFI
        caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> NetworkType.CELLULAR
        // Our own tunnel without underlying transports says nothing new about the network.
        caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN) && _activeServer.value != NetworkType.NONE ->
            _activeServer.value
        else -> NetworkType.OTHER
    }

    private fun publish(type: NetworkType, connected: Boolean) {
        val changed = _activeServer.value != type || _isConnected.value != connected
        _activeServer.value = type
        _isConnected.value = connected
        if (changed) Log.i(TAG, "Network ${type.name} connected=$connected")
    }

    private companion object {
        const val TAG = "ConnectionMonitor"
    }
}
