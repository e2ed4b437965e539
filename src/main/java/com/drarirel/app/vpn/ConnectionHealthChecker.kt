/*
 * Judges whether a tunnel carries traffic from three signals: a recent handshake in the runner's
 * stats, one HTTP GET, and whether the rx and tx counters moved. The three-argument check runs
 * after a start: it polls the stats for a handshake, runs httpProbe, then polls again for counter
 * movement, and records what it saw in lastProbe. The no-argument check judges the live tunnel
 * from activeStats and one probe. httpProbe opens a blocking socket, either direct or through
 * socksConnect's SOCKS5 handshake on a loopback port, adds TLS for https, sends a minimal GET and
 * reads the status head and a capped body.
 */
package com.drarirel.app.vpn

import android.util.Log
import app.vpn.ConnectResult
import app.vpn.HealthState
import app.vpn.ProbeResult
import app.vpn.TunnelRunner
import app.vpn.TunnelStatsSnapshot
import app.vpn.VpnProtocol
import app.vpn.VpnSettings
import com.drarirel.app.data.VpnTransport
import core.ProxyCoreRunner
import core.hostPort
import core.loopbackHost
import java.io.BufferedInputStream
import java.io.DataInputStream
import java.io.IOException
import java.net.ConnectException
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketTimeoutException
import java.net.URI
import java.net.URISyntaxException
import java.net.UnknownHostException
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Checks a freshly started tunnel before the engine accepts it, and the live tunnel for the
 * manager. The HTTP probe of settings.probeUrl goes through the core's local SOCKS5 port for the
 * proxy runners and direct for the WireGuard family.
 */
class ConnectionHealthChecker(
    private val settings: VpnSettings,
    private val activeStats: () -> Any?,
) {
    /** The probe of the last check(protocol, runner, transport). */
    @Volatile
    var lastProbe: ProbeResult? = null

    /**
     * Handshake (runner.readStats() polled for up to 3 s), then the HTTP probe, then whether the
     * tunnel's counters moved: rx and tx still -> NoTraffic; tx moved but nothing came back ->
     * DeadDataPath.
     */
    suspend fun check(protocol: VpnProtocol, runner: TunnelRunner, transport: VpnTransport): ConnectResult =
        withContext(Dispatchers.IO) {
            val label = "${protocol.name}/${transport.name}"
            val startNs = System.nanoTime()
            // Stops as soon as a recent handshake shows, else returns the last stats after 3 s;
            // null means the runner reported no tunnel.
            val before = poll(runner, HANDSHAKE_WAIT_MS) { it?.hasRecentHandshake == true }
            if (before == null || !before.hasRecentHandshake) {
                lastProbe = ProbeResult(
                    "handshake", "no_handshake", "$label: no handshake within $HANDSHAKE_WAIT_MS ms",
                    elapsedMs(startNs), null, null, null
                )
                Log.w(TAG, "$label: no handshake")
                return@withContext ConnectResult.HandshakeFailed
            }
            // Only proxy-core runners expose a SOCKS port; any other runner gets null, so the
            // probe goes direct and relies on the tunnel routing it.
            val socksPort = (runner as? ProxyCoreRunner)?.socksPort
            val probe = httpProbe(settings.probeUrl, socksPort)
            if (!probe.ok) {
                lastProbe = probe.result.copy(detail = "$label: ${probe.result.detail}")
                Log.w(TAG, "$label: probe failed: ${lastProbe}")
                // A probe that never reached the host (connectFailed) means the VPN path is
                // unreachable; a reached host with a bad answer, TLS or read failure is an HTTP
                // failure.
                return@withContext if (probe.connectFailed) ConnectResult.VpnUnreachable else ConnectResult.HttpProbeFailed
            }
            // Cores report their counters with a lag: wait until rx and tx both moved.
            val after = poll(runner, MOVEMENT_WAIT_MS) {
                // Ends early if the tunnel vanished or lost its handshake, so the classification
                // below can report that instead of waiting out the 1.5 s.
                it == null || !it.hasRecentHandshake || (it.rx != before.rx && it.tx != before.tx)
            }
            val rxMoved = after != null && after.rx != before.rx
            val txMoved = after != null && after.tx != before.tx
            // Order matters: a lost handshake wins, then no movement at all, then rx still. For
            // example, tx 100->400 with rx 900->900 is DeadDataPath, while rx moving with tx still
            // counts as Healthy.
            val (result, reason) = when {
                after == null || !after.hasRecentHandshake -> ConnectResult.HandshakeFailed to "handshake_lost"
                !rxMoved && !txMoved -> ConnectResult.NoTraffic to "no_traffic"
                !rxMoved -> ConnectResult.DeadDataPath to "dead_data_path"
                else -> ConnectResult.Healthy to null
            }
            val counters = after?.let { "rx ${before.rx}->${it.rx} tx ${before.tx}->${it.tx}" } ?: "tunnel gone"
            lastProbe = probe.result.copy(
                stage = if (result == ConnectResult.Healthy) "done" else "traffic",
                reason = reason,
                detail = "$label: ${probe.result.detail}; $counters"
            )
            Log.i(TAG, "$label: ${result.name} (${lastProbe?.detail})")
            result
        }

    /**
     * The manager's check of the live tunnel: no stats or no recent handshake -> Dead; the probe
     * answers -> Healthy; else Degraded. A proxy core's SOCKS port comes from the stats summary.
     */
    suspend fun check(): HealthState = withContext(Dispatchers.IO) {
        val stats = activeStats() as? TunnelStatsSnapshot
        if (stats == null || !stats.hasRecentHandshake) {
            Log.w(TAG, "live tunnel: Dead (${stats?.summary ?: "no tunnel"})")
            return@withContext HealthState.Dead
        }
        // The port is the number after the last colon of a socks=... token in the summary, e.g.
        // "socks=host:1080" gives 1080; no token means a direct probe.
        val socksPort = SUMMARY_SOCKS.find(stats.summary)?.groupValues?.get(1)?.toIntOrNull()
        val probe = httpProbe(settings.probeUrl, socksPort)
        val state = if (probe.ok) HealthState.Healthy else HealthState.Degraded
        Log.i(TAG, "live tunnel: ${state.name} (${probe.result.detail})")
        state
    }

    /** Polls runner.readStats() until [done] or [waitMs] passed; returns the last stats read. */
    private suspend fun poll(runner: TunnelRunner, waitMs: Long, done: (TunnelStatsSnapshot?) -> Boolean): TunnelStatsSnapshot? {
        val deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(waitMs)
        while (true) {
            val stats = runner.readStats()
            // The deadline is checked after the read, so even a zero wait reads once, and the
            // returned stats may not satisfy done.
            if (done(stats) || System.nanoTime() > deadline) return stats
            delay(POLL_MS)
        }
    }

    /** What one HTTP probe found; [connectFailed]: it never reached the probe host. */
    private class Probe(val ok: Boolean, val connectFailed: Boolean, val result: ProbeResult)

    /**
     * Carries a reason code so a SOCKS failure keeps its own reason in the connect catch below
     * instead of a generic one.
     */
    private class ConnectFailure(val reason: String, message: String) : IOException(message)

    /** GET [url] direct, or through the SOCKS5 proxy on the loopback [socksPort]. */
    private fun httpProbe(url: String, socksPort: Int?): Probe {
        val startNs = System.nanoTime()
        val via = socksPort?.let { "via socks ${hostPort(loopbackHost(), it)}" } ?: "direct"
        var sent = 0L
        var received = 0L
        /**
         * A local function reads sent and received when it is called, so each result reports the
         * bytes counted up to that point.
         */
        fun probe(ok: Boolean, connectFailed: Boolean, stage: String, reason: String?, detail: String, code: Int? = null) =
            Probe(ok, connectFailed, ProbeResult(stage, reason, "$detail $via", elapsedMs(startNs), code, sent, received))

        val uri = try {
            URI(url.trim())
        } catch (e: URISyntaxException) {
            null
        }
        /**
         * An IPv6 literal comes back from URI in brackets; they are stripped so the address
         * resolves and the SOCKS request carries the bare name.
         */
        val host = uri?.host?.removePrefix("[")?.removeSuffix("]")
        val https = uri?.scheme.equals("https", ignoreCase = true)
        /**
         * A URI that fails to parse leaves host null, so it lands here too; only http and https
         * are probed.
         */
        if (host.isNullOrEmpty() || !(https || uri?.scheme.equals("http", ignoreCase = true))) {
            return probe(false, false, "http", "bad_probe_url", "no usable probe URL: '$url'")
        }
        /**
         * URI reports -1 for a missing port, so the scheme's default applies.
         */
        val port = if (uri!!.port > 0) uri.port else if (https) 443 else 80
        val socket = Socket()
        try {
            socket.soTimeout = READ_TIMEOUT_MS
            try {
                if (socksPort == null) {
                    socket.connect(InetSocketAddress(host, port), CONNECT_TIMEOUT_MS)
                } else {
                    socket.connect(InetSocketAddress(loopbackHost(), socksPort), CONNECT_TIMEOUT_MS)
                    socksConnect(socket, host, port)
                }
            } catch (e: IOException) {
                // Only errors while connecting (including the SOCKS handshake) count as
                // connectFailed; everything after that is caught at the end.
                val reason = when (e) {
                    is ConnectFailure -> e.reason
                    is SocketTimeoutException -> "timeout"
                    is ConnectException -> if (e.message.orEmpty().contains("refused", true)) "refused" else "unreachable"
                    is UnknownHostException -> "dns"
                    else -> "unreachable"
                }
                return probe(false, true, "connect", reason, "connect $host:$port: ${e.message}")
            }
            // TLS is layered over the already connected socket, so through SOCKS the handshake
            // runs end to end with the probe host and uses host for SNI.
            val stream = if (!https) socket else {
                ((SSLSocketFactory.getDefault() as SSLSocketFactory).createSocket(socket, host, port, true) as SSLSocket)
                    .also { it.startHandshake() }
            }
            val path = uri.rawPath.orEmpty().ifEmpty { "/" } + (uri.rawQuery?.let { "?$it" } ?: "")
            val hostHeader = if (uri.port > 0) hostPort(host, port) else hostPort(host, 0).substringBeforeLast(':')
            val request = ("GET $path HTTP/1.1\r\nHost: $hostHeader\r\nUser-Agent: drarirel-probe\r\n" +
                "Connection: close\r\n\r\n").toByteArray()
            stream.getOutputStream().apply { write(request); flush() }
            sent = request.size.toLong()
            val input = BufferedInputStream(stream.getInputStream())
            val head = StringBuilder()
            // Reads one byte at a time so no body bytes are consumed past the blank line ending
            // the head; the head is capped at 16 KiB, and end of stream stops early.
            while (!head.endsWith("\r\n\r\n") && !head.endsWith("\n\n") && head.length < MAX_HEAD) {
                val b = input.read()
                if (b < 0) break
                head.append(b.toChar())
            }
            received = head.length.toLong()
            // The status must open the head, e.g. "HTTP/1.1 204 No Content" gives 204.
            val code = STATUS.find(head)?.groupValues?.get(1)?.toInt()
                ?: return probe(false, false, "http", "bad_response", "no HTTP answer from $host:$port")
            // 1xx, 204 and 304 carry no body. Otherwise Content-Length is read up to 64 KiB, e.g.
            // 100000 reads 65536; without it, reading goes until the server closes or 64 KiB
            // arrived.
            if (code >= 200 && code != 204 && code != 304) {
                // The body is read so its bytes count; Connection: close ends it.
                var left = LENGTH.find(head)?.groupValues?.get(1)?.toLong()?.coerceAtMost(MAX_BODY) ?: MAX_BODY
                val buf = ByteArray(8192)
                while (left > 0) {
                    val n = input.read(buf, 0, minOf(buf.size.toLong(), left).toInt())
                    if (n < 0) break
                    received += n
                    left -= n
                }
            }
            // Only 2xx is healthy, so a 204 passes without any body read.
            val ok = code in 200..299
            return probe(ok, false, "http", if (ok) null else "bad_status", "HTTP $code from $host:$port", code)
        } catch (e: SocketTimeoutException) {
            return probe(false, false, "http", "timeout", "no answer from $host:$port in $READ_TIMEOUT_MS ms")
        } catch (e: IOException) {
            return probe(false, false, "http", "io_error", "$host:$port: ${e.message ?: e.javaClass.simpleName}")
        } finally {
            try {
                socket.close()
            } catch (_: IOException) {
            }
        }
    }

    /** SOCKS5, no auth, CONNECT to [host]:[port] by name. */
    private fun socksConnect(socket: Socket, host: String, port: Int) {
        val out = socket.getOutputStream()
        val input = DataInputStream(socket.getInputStream())
        // Greeting in the SOCKS5 format: version 5, one method offered, method 0 (no
        // authentication); the server must answer version 5 and method 0.
        out.write(byteArrayOf(5, 1, 0))
        if (input.readUnsignedByte() != 5 || input.readUnsignedByte() != 0) {
            throw ConnectFailure("socks_auth", "SOCKS5 greeting refused")
        }
        val name = host.toByteArray()
        // CONNECT request with address type 3, a domain name with a one-byte length, so the proxy
        // resolves the host; the port follows in two bytes, high byte first.
        out.write(byteArrayOf(5, 1, 0, 3, name.size.toByte()) + name + byteArrayOf((port shr 8).toByte(), port.toByte()))
        val head = ByteArray(4).also { input.readFully(it) }
        val reply = head[1].toInt() and 0xff
        if (reply != 0) {
            // SOCKS5 reply 4 is host unreachable and 5 is connection refused; other non-zero codes
            // keep their number in the reason.
            val reason = when (reply) { 4 -> "unreachable"; 5 -> "refused"; else -> "socks_error_$reply" }
            throw ConnectFailure(reason, "SOCKS5 reply $reply ($reason)")
        }
        // The bound address is skipped by its type: 1 is IPv4 (4 bytes), 4 is IPv6 (16 bytes),
        // anything else is read as a length-prefixed name; two port bytes follow, so the stream is
        // left at the tunnelled data.
        val addressLength = when (head[3].toInt()) { 1 -> 4; 4 -> 16; else -> input.readUnsignedByte() }
        input.readFully(ByteArray(addressLength + 2))
    }

    private fun elapsedMs(startNs: Long): Long = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startNs)

    private companion object {
        const val TAG = "ConnectionHealthChecker"
        // HANDSHAKE_WAIT_MS and MOVEMENT_WAIT_MS bound the two polls in the post-start check;
        // POLL_MS is the pause between stats reads.
        const val HANDSHAKE_WAIT_MS = 3_000L
        const val MOVEMENT_WAIT_MS = 1_500L
        const val POLL_MS = 150L
        const val CONNECT_TIMEOUT_MS = 3_000
        const val READ_TIMEOUT_MS = 5_000
        const val MAX_BODY = 64L * 1024
        const val MAX_HEAD = 16 * 1024
        val STATUS = Regex("""^HTTP/\d(?:\.\d)?\s+(\d{3})""")
        val LENGTH = Regex("""(?im)^content-length:\s*(\d+)""")
        val SUMMARY_SOCKS = Regex("""\bsocks=\S*:(\d+)\b""")
    }
}
