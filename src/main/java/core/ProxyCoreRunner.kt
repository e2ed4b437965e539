package core

import android.content.Context
import android.util.Log
import app.vpn.TunnelRunner
import app.vpn.TunnelStatsSnapshot
import com.drarirel.app.vpn.DrariRelService
import com.drarirel.app.vpn.XrayVpnService
import java.io.File
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.URI
import java.net.URISyntaxException
import java.net.URLDecoder
import java.util.Locale
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * What the proxy-core runners (vless, aminyx, hysteria2, tuic) share: the core launched from the
 * native library folder with a config made from the profile, its local SOCKS5 port, and the tun
 * with tun2socks in front of it (both through XrayVpnService).
 */
abstract class ProxyCoreRunner(
    private val coreName: String,
    private val binaryName: String,
) : TunnelRunner {
    private val service = XrayVpnService(coreName)
    private val lock = Mutex()

    /** The core's local SOCKS5 port while it runs; the health checker probes through it. */
    @Volatile
    var socksPort: Int? = null
        private set

    /**
     * The core's config text for [profile], serving SOCKS5 on [listenHost]:[port]. Throws
     * IllegalArgumentException when the profile's config can't be used.
     */
    protected abstract fun coreConfig(profile: VpnProfile, listenHost: String, port: Int): String

    /** The arguments the core is started with, given its config file. */
    protected abstract fun coreArgs(configFile: File): List<String>

    override suspend fun start(server: VpnProfile, context: Context): Boolean = lock.withLock {
        stopLocked()
        try {
            val port = freeTcpPort()
            val config = try {
                coreConfig(server, loopbackHost(), port)
            } catch (e: IllegalArgumentException) {
                return runnerFailed(TAG, coreName, "bad config: ${e.message}")
            }
            val started = service.startCore(context, binaryName, config) { file ->
                coreArgs(requireNotNull(file))
            }
            if (!started) return false
            socksPort = port
            if (!service.startTunnel(context, server.name, port, TUN_MTU)) {
                stopLocked()
                return false
            }
            Log.i(TAG, "$coreName up for ${server.name}: socks ${hostPort(loopbackHost(), port)}")
            true
        } catch (e: Throwable) {
            // Cancelled or failed half-way: nothing may stay behind.
            withContext(NonCancellable) { stopLocked() }
            throw e
        }
    }

    override suspend fun stop() {
        lock.withLock { stopLocked() }
    }

    /** Stops the tunnel; the engine hands its context to the vless and aminyx runners. */
    suspend fun stop(context: Context) {
        stop()
    }

    override fun readStats(): TunnelStatsSnapshot? = service.stats(socksPort)

    private suspend fun stopLocked() {
        service.stop()
        socksPort = null
    }

    private companion object {
        const val TAG = "ProxyCoreRunner"
        const val TUN_MTU = 1500
    }
}

/** A runner's start failed: its reason goes to DrariRelService.engineError. Returns false. */
internal fun runnerFailed(tag: String, name: String, reason: String): Boolean {
    val message = if (reason.startsWith("$name:")) reason else "$name: $reason"
    DrariRelService.engineError = message
    Log.w(tag, "start failed: $message")
    return false
}

/** The loopback address the cores listen on, as text. */
internal fun loopbackHost(): String = InetAddress.getLoopbackAddress().hostAddress ?: "localhost"

/** "host:port", with brackets around an IPv6 host. */
internal fun hostPort(host: String, port: Int): String =
    if (host.contains(':')) "[$host]:$port" else "$host:$port"

/** A TCP port on the loopback address that is free right now. */
internal fun freeTcpPort(): Int =
    ServerSocket().use { socket ->
        socket.bind(InetSocketAddress(InetAddress.getLoopbackAddress(), 0))
        socket.localPort
    }

/** A UDP port on the loopback address that is free right now. */
internal fun freeUdpPort(): Int =
    DatagramSocket(InetSocketAddress(InetAddress.getLoopbackAddress(), 0)).use { it.localPort }

/** A proxy share URL: scheme://user@host:port?params#name. */
internal class ProxyUrl(val user: String, val host: String, val port: Int, val params: Map<String, String>) {
    val hostPort: String get() = hostPort(host, port)
}

/**
 * Parses a share URL of one of [schemes] (of any scheme when none is given); throws
 * IllegalArgumentException when it isn't one. The #name is left out: names may hold spaces.
 */
internal fun parseProxyUrl(text: String, vararg schemes: String): ProxyUrl {
    val uri = try {
        URI(text.trim().substringBefore('#'))
    } catch (e: URISyntaxException) {
        throw IllegalArgumentException("not a URL: ${e.reason}")
    }
    val scheme = uri.scheme?.lowercase(Locale.ROOT)
    require(scheme != null && (schemes.isEmpty() || scheme in schemes)) {
        "expected ${schemes.joinToString("/") { "$it://" }} but got ${scheme ?: "no scheme"}"
    }
    val host = uri.host?.removePrefix("[")?.removeSuffix("]")
    require(!host.isNullOrEmpty()) { "no server host" }
    require(uri.port in 1..65535) { "no server port" }
    val user = uri.rawUserInfo
    require(!user.isNullOrEmpty()) { "no credentials before '@'" }
    val params = uri.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }.associate { pair ->
        val eq = pair.indexOf('=')
        if (eq < 0) decode(pair) to "" else decode(pair.substring(0, eq)) to decode(pair.substring(eq + 1))
    }
    // The user part is split before decoding, so an encoded ':' stays in the password.
    val decodedUser = user.split(':', limit = 2).joinToString(":") { decode(it) }
    return ProxyUrl(decodedUser, host, uri.port, params)
}

/** Percent-decoding that keeps '+' (base64 keys and passwords use it). */
private fun decode(text: String): String = URLDecoder.decode(text.replace("+", "%2B"), "UTF-8")
