package com.drarirel.app.vpn

import android.os.ParcelFileDescriptor
import android.util.Log
import java.io.File

/**
 * The tun2socks core: carries the tun's packets to a proxy core's local SOCKS5 port. One runs at
 * a time; XrayVpnService prepares the tun and starts it through Tun2SocksStarter.
 */
object Tun2SocksEngine {
    private const val TAG = "Tun2SocksEngine"
    private const val BINARY = "libtun2socks.so"
    private const val START_TIMEOUT_MS = 5_000L

    private var libDir: File? = null
    private var tun: ParcelFileDescriptor? = null
    private var mtu = 1500
    private var core: XrayVpnService? = null

    /** The SOCKS port the running tun2socks serves; null when none runs. */
    @Volatile
    var socksPort: Int? = null
        private set

    /** Hands over the native library folder and the tun the next start() works against. */
    @Synchronized
    fun prepare(libDir: File, tun: ParcelFileDescriptor, mtu: Int) {
        this.libDir = libDir
        this.tun = tun
        this.mtu = mtu
    }

    /** Launches tun2socks against [host]:[port] and the prepared tun; throws when it doesn't come up. */
    @Synchronized
    fun start(host: String, port: Int) {
        stop()
        val dir = libDir ?: throw IllegalStateException("tun2socks: no tun prepared")
        val fd = tun ?: throw IllegalStateException("tun2socks: no tun prepared")
        val service = XrayVpnService("tun2socks")
        val proxyHost = if (host.contains(':')) "[$host]" else host
        val args = listOf(
            "-device", "fd://${fd.fd}",
            "-proxy", "socks5://$proxyHost:$port",
            "-mtu", mtu.toString(),
            "-loglevel", "info",
        )
        val error = service.launch(File(dir, BINARY), args, START_TIMEOUT_MS)
        if (error != null) {
            service.stopBlocking()
            throw IllegalStateException("tun2socks: $error")
        }
        core = service
        socksPort = port
        Log.i(TAG, "tun2socks up: fd ${fd.fd} -> socks5 $proxyHost:$port")
    }

    @Synchronized
    fun stop() {
        val running = core ?: return
        running.stopBlocking()
        core = null
        socksPort = null
        Log.i(TAG, "tun2socks stopped")
    }
}
