package com.drarirel.app.vpn

import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.Log

/**
 * Foreground service held while a reconnect tears the tunnel down and builds it again, so the
 * process is not killed in between. ReconnectAttemptRoutine counts the holds and stops it after
 * the last one.
 */
class ReconnectHoldService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        running = this
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // startForegroundService requires startForeground even when the hold is already gone.
        startForegroundOnChannel(NOTIFICATION_ID, android.R.drawable.ic_popup_sync, "Reconnecting",
            ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE)
        if (synchronized(holds) { holds.count } == 0) {
            Log.i(TAG, "Hold released before start; stopping")
            stopHold()
        }
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        if (running === this) running = null
        super.onDestroy()
    }

    /** Number of reconnects holding the service; read and written under its own lock. */
    class HoldCount {
        var count: Int = 0
    }

    companion object {
        private const val TAG = "ReconnectHoldService"
        private const val NOTIFICATION_ID = 2

        val holds = HoldCount()
        val mainHandler = Handler(Looper.getMainLooper())

        @Volatile
        private var running: ReconnectHoldService? = null

        /** Takes one hold and starts the service in the foreground. */
        fun acquire(context: Context) {
            synchronized(holds) { holds.count++ }
            try {
                context.startForegroundService(Intent(context, ReconnectHoldService::class.java))
            } catch (e: Exception) {
                // Background start restrictions: the reconnect goes ahead without the hold.
                Log.w(TAG, "Could not start hold service", e)
            }
        }

        /** Stops the running instance, if any. */
        fun stopHold() {
            val service = running ?: return
            service.stopForeground(STOP_FOREGROUND_REMOVE)
            service.stopSelf()
        }
    }
}
