package com.drarirel.app.vpn

import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.VpnService
import android.os.ParcelFileDescriptor
import android.util.Log
import app.vpn.NotificationProcessHelper
import app.vpn.TunnelStatsSnapshot
import app.vpn.Tun2SocksStarter
import app.vpn.VpnSettings
import app.vpn.XrayLogReader
import core.hostPort
import core.loopbackHost
import core.runnerFailed
import java.io.File
import java.io.IOException
import java.net.InetAddress
import java.security.SecureRandom
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Runs one core process from the app's native library folder (xray and the other proxy cores,
 * udp2raw, tun2socks) and keeps what its log says: started, upstream reachable or not, bytes
 * moved. For the proxy cores it also holds the tun and starts tun2socks towards the SOCKS port.
 */
class XrayVpnService(private val coreName: String) {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    @Volatile private var process: Process? = null
    @Volatile private var reader: Job? = null
    @Volatile private var configFile: File? = null
    @Volatile private var tun: ParcelFileDescriptor? = null
    /** The native library folder, read from the settings once per start in startCore. */
    @Volatile private var libDir: String? = null
    /** The SOCKS port tun2socks was started against for this core. */
    @Volatile private var tun2socksPort: Int? = null

    @Volatile private var started = false
    @Volatile private var lastLine: String? = null
    @Volatile private var lastError: String? = null
    @Volatile private var upstreamReachable = false
    @Volatile private var rx = 0L
    @Volatile private var tx = 0L

    val isRunning: Boolean get() = process?.isAlive == true

    /**
     * Writes [configText] (when given) into the cache folder, launches [binaryName] from the native
     * library folder with [args] (given the config file) and waits for its started line. On failure
     * the reason goes to DrariRelService.engineError and nothing is left running.
     */
    suspend fun startCore(
        context: Context,
        binaryName: String,
        configText: String?,
        args: (File?) -> List<String>,
    ): Boolean = withContext(Dispatchers.IO) {
        stopBlocking()
        libDir = VpnSettings(context).nativeLibDir
        val dir = libDir ?: return@withContext fail("core binary not found: no native library folder")
        if (configText != null) {
            val file = File(context.cacheDir, "$coreName-config.json")
            try {
                file.writeText(configText)
            } catch (e: IOException) {
                return@withContext fail("cannot write config: ${e.message}")
            }
            configFile = file
        }
        val error = launch(File(dir, binaryName), args(configFile), START_TIMEOUT_MS) ?: return@withContext true
        stopBlocking()
        fail(error)
    }

    /**
     * Launches [binary] with [args] and waits up to [timeoutMs] for its started line. Blocking.
     * Returns null once started, else why not (the caller then calls stopBlocking()).
     */
    fun launch(binary: File, args: List<String>, timeoutMs: Long): String? {
        if (!binary.exists()) return "core binary not found: ${binary.path}"
        if (!binary.canExecute()) return "permission denied: ${binary.path} is not executable"
        started = false
        lastLine = null
        lastError = null
        upstreamReachable = false
        rx = 0L
        tx = 0L
        val p = try {
            ProcessBuilder(listOf(binary.path) + args).redirectErrorStream(true).start()
        } catch (e: IOException) {
            return "cannot run program ${binary.name}: ${e.message}"
        }
        process = p
        @Suppress("UNCHECKED_CAST")
        reader = scope.launch(block = XrayLogReader(p, this, null) as suspend CoroutineScope.() -> Unit)
        Log.i(TAG, "$coreName launched: ${binary.name} ${args.joinToString(" ")}")
        val deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(timeoutMs)
        while (!started) {
            if (!p.isAlive) {
                // The reader passes on the last lines first.
                awaitReader()
                val why = (lastError ?: lastLine ?: "no output").replace(LEVEL, "")
                return "$why (exit code ${p.exitValue()})"
            }
            if (System.nanoTime() > deadline) return "no start within $timeoutMs ms (timeout)"
            Thread.sleep(POLL_MS)
        }
        return null
    }

    /**
     * Establishes the tun through the VpnService the engine runs in and starts tun2socks against
     * the core's [socksPort]. On failure the reason goes to DrariRelService.engineError.
     */
    suspend fun startTunnel(context: Context, session: String, socksPort: Int, mtu: Int): Boolean {
        val vpn = context as? VpnService ?: return fail("tun: ${context.javaClass.name} is not a VpnService")
        val random = SecureRandom()
        // A private /24 picked at random, unlikely to clash with the networks around.
        val address = "10.${random.nextInt(256)}.${random.nextInt(256)}.1"
        val pfd: ParcelFileDescriptor? = try {
            val builder = vpn.Builder()
                .setSession(session)
                .setMtu(mtu)
                .addAddress(address, 24)
                .addRoute(InetAddress.getByAddress(ByteArray(4)).hostAddress!!, 0)
            // DNS goes through the tun to the resolvers of the underlying network.
            val cm = context.getSystemService(ConnectivityManager::class.java)
            cm?.activeNetwork?.let { cm.getLinkProperties(it) }?.dnsServers.orEmpty()
                .forEach { builder.addDnsServer(it.hostAddress!!) }
            try {
                // The cores' own sockets must not loop back into the tun.
                builder.addDisallowedApplication(context.packageName)
            } catch (e: PackageManager.NameNotFoundException) {
                Log.w(TAG, "addDisallowedApplication: ${e.message}")
            }
            builder.establish()
        } catch (e: Exception) {
            return fail("tun: ${e.message ?: e.javaClass.simpleName}")
        }
        if (pfd == null) return fail("tun: establish() returned null (VPN permission missing?)")
        tun = pfd
        Tun2SocksEngine.prepare(File(libDir.orEmpty()), pfd, mtu)
        // Set before the start, so a stop after a cancelled start still ends the tun2socks it launched.
        tun2socksPort = socksPort
        try {
            @Suppress("UNCHECKED_CAST")
            withContext(Dispatchers.IO, Tun2SocksStarter(loopbackHost(), socksPort, null) as suspend CoroutineScope.() -> Unit)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            return fail(e.message ?: e.javaClass.simpleName)
        }
        Log.i(TAG, "$coreName tun $address/24 mtu=$mtu -> socks ${hostPort(loopbackHost(), socksPort)}")
        return true
    }

    /** The core's counters; null when it isn't running. The summary names the SOCKS port. */
    fun stats(socksPort: Int?): TunnelStatsSnapshot? {
        if (!isRunning) return null
        val socks = socksPort?.let { " socks=${hostPort(loopbackHost(), it)}" } ?: ""
        val upstream = if (upstreamReachable) "reachable" else "unreachable"
        return TunnelStatsSnapshot(rx, tx, upstreamReachable, "$coreName$socks up=$tx down=$rx upstream=$upstream")
    }

    suspend fun stop() {
        withContext(NonCancellable + Dispatchers.IO) { stopBlocking() }
    }

    /** Ends tun2socks (when this core started it), the core process and the tun. Blocking. */
    fun stopBlocking() {
        tun2socksPort?.let { port -> if (Tun2SocksEngine.socksPort == port) Tun2SocksEngine.stop() }
        tun2socksPort = null
        process?.let { p ->
            try {
                p.outputStream.close()
            } catch (_: IOException) {
            }
            NotificationProcessHelper.destroyProcess(p)
            val ended = NotificationProcessHelper.waitForProcess(p, TimeUnit.SECONDS)
            Log.i(TAG, "$coreName stopped (ended=$ended)")
        }
        process = null
        // The tun goes last: a failing close must not leave a process behind.
        try {
            tun?.close()
        } catch (e: Exception) {
            Log.w(TAG, "tun close: ${e.message}")
        }
        tun = null
        awaitReader()
        reader = null
        configFile?.delete()
        configFile = null
        started = false
        upstreamReachable = false
    }

    /** One line of the core's output (XrayLogReader passes each one here). */
    fun logXrayLine(line: String) {
        lastLine = line
        val stats = STATS.find(line)
        when {
            stats != null -> {
                tx = stats.groupValues[1].toLong()
                rx = stats.groupValues[2].toLong()
            }
            UNREACHABLE.containsMatchIn(line) -> upstreamReachable = false
            REACHABLE.containsMatchIn(line) -> upstreamReachable = true
            STARTED.containsMatchIn(line) -> started = true
        }
        if (line.contains("error", true) || line.contains("fail", true)) lastError = line
        if (stats != null) Log.d(TAG, "[$coreName] $line") else Log.i(TAG, "[$coreName] $line")
    }

    private fun awaitReader() {
        val deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(READER_DRAIN_MS)
        while (reader?.isCompleted == false && System.nanoTime() < deadline) Thread.sleep(POLL_MS)
    }

    private fun fail(reason: String): Boolean = runnerFailed(TAG, coreName, reason)

    private companion object {
        const val TAG = "XrayVpnService"
        const val START_TIMEOUT_MS = 8_000L
        const val READER_DRAIN_MS = 500L
        const val POLL_MS = 20L
        val STATS = Regex("""stats uplink=(\d+) downlink=(\d+)""")
        val UNREACHABLE = Regex("""upstream \S+ unreachable""")
        val REACHABLE = Regex("""upstream \S+ reachable""")
        val STARTED = Regex("""\bstarted\b""")
        val LEVEL = Regex("""^\[\w+]\s*""")
    }
}
