package com.drarirel.app.vpn

import android.app.Notification
import android.app.Service
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.ServiceInfo
import android.net.VpnService
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import app.vpn.ConnectionState
import app.vpn.NotificationProcessHelper
import app.vpn.VpnConnectionManager
import app.vpn.VpnProtocol
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * The VPN service the app (or the host) starts with a connect or disconnect Intent. It owns one
 * [VpnConnectionManager] and holds the service state everyone publishes to.
 */
class DrariRelService : VpnService() {
    /** Created in onCreate, closed in onDestroy. */
    var manager: VpnConnectionManager? = null
        private set

    private val mainHandler = Handler(Looper.getMainLooper())

    override fun onCreate() {
        super.onCreate()
        manager = VpnConnectionManager(this)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val manager = manager ?: return START_NOT_STICKY
        when (intent?.action) {
            ACTION_CONNECT -> {
                goForeground()
                manager.connect(
                    intent.getStringExtra(EXTRA_SERVER_ID),
                    intent.getStringExtra(EXTRA_TRANSPORT),
                    intent.getBooleanExtra(EXTRA_EXACT, false),
                )
            }
            ACTION_DISCONNECT -> disconnectAndStop(startId)
            else -> Log.w(TAG, "Ignoring start without a known action: ${intent?.action}")
        }
        return START_NOT_STICKY
    }

    /** The user took the VPN permission away: same as a disconnect. */
    override fun onRevoke() {
        disconnectAndStop()
    }

    override fun onDestroy() {
        manager?.close()
        manager = null
        setConnectionState(ConnectionState.Disconnected)
        super.onDestroy()
    }

    /** A later start (a connect sent meanwhile) keeps the service; onRevoke's -1 stops it regardless. */
    private fun disconnectAndStop(startId: Int = -1) {
        val manager = manager ?: return
        // The service stops only after the tunnel is down: onDestroy closes the manager's scope.
        manager.disconnect().invokeOnCompletion {
            mainHandler.post {
                if (stopSelfResult(startId)) stopForeground(STOP_FOREGROUND_REMOVE)
            }
        }
    }

    private fun goForeground() {
        startForegroundOnChannel(NOTIFICATION_ID, android.R.drawable.ic_lock_lock, "Connecting",
            ServiceInfo.FOREGROUND_SERVICE_TYPE_SYSTEM_EXEMPTED)
    }

    /** What the debug screen shows. */
    data class DebugInfo(
        val tunnelConnected: Boolean = false,
        val engineRunning: Boolean = false,
        val lastError: String? = null,
        val botPhase: String? = null,
        val selectedProtocol: VpnProtocol? = null,
        val lastFailure: String? = null,
        val reconnectReason: String? = null,
    )

    companion object {
        private const val TAG = "DrariRelService"
        private const val NOTIFICATION_ID = 1

        const val ACTION_CONNECT = "com.drarirel.app.vpn.CONNECT"
        const val ACTION_DISCONNECT = "com.drarirel.app.vpn.DISCONNECT"
        const val EXTRA_SERVER_ID = "server_id"
        const val EXTRA_TRANSPORT = "transport"
        const val EXTRA_EXACT = "exact"

        /** A runner that can't start leaves its reason here. */
        @Volatile
        @JvmStatic
        var engineError: String? = null

        private val _connectionState = MutableStateFlow(ConnectionState.Disconnected)
        val connectionState: StateFlow<ConnectionState> = _connectionState.asStateFlow()

        val _debugInfo = MutableStateFlow(DebugInfo())
        val _connectedSinceEpochMs = MutableStateFlow<Long?>(null)
        val _connectedServerName = MutableStateFlow<String?>(null)
        val selectedProtocol = MutableStateFlow<VpnProtocol?>(null)

        /** The one service state; Disconnected and Failed clear the connected server. */
        fun setConnectionState(state: ConnectionState) {
            val previous = _connectionState.value
            if (previous != state) Log.i(TAG, "state $previous -> $state")
            if (state == ConnectionState.Disconnected || state == ConnectionState.Failed) {
                _connectedSinceEpochMs.value = null
                _connectedServerName.value = null
            }
            _connectionState.value = state
        }
    }
}

/** Goes foreground with an ongoing notification on NotificationProcessHelper's channel, made if missing. */
internal fun Service.startForegroundOnChannel(id: Int, icon: Int, text: String, type: Int) {
    val nm = getSystemService(Service.NOTIFICATION_SERVICE) as NotificationManager
    if (NotificationProcessHelper.getChannel(nm) == null) {
        nm.createNotificationChannel(NotificationProcessHelper.createChannel("VPN"))
    }
    val notification = Notification.Builder(this, NotificationProcessHelper.getChannel(nm).id)
        .setSmallIcon(icon)
        .setContentTitle("DrariRel VPN")
        .setContentText(text)
        .setOngoing(true)
        .build()
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
        startForeground(id, notification, type)
    } else {
        startForeground(id, notification)
    }
}
