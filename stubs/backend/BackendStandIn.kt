// Stand-in for the backend API server (server catalog, a server's profile per transport, emergency
// profiles, remote config, report intake, the probe URL) and for the VPN servers behind it, which
// can't be had here. It serves HTTP on 127.0.0.1 from a catalog data file the run or test writes,
// and opens each server's endpoints on its loopback host (127.0.0.1 unless the data names another),
// except servers marked down: UDP for the WireGuard family ("HANDSHAKE <key>" -> "HANDSHAKE_OK",
// "KEEPALIVE" -> "KEEPALIVE_OK", anything else echoed), TCP for the proxy cores and udp2raw (a first
// line "CONNECT 127.0.0.1:port" relays to that port; "UDP" switches to length-prefixed
// datagrams answered like the UDP endpoint). A server marked paid always gets the paywall answer.
// Keys, uuids and passwords derive from the server id.
package backend

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import core.canonicalProtocol
import java.io.Closeable
import java.io.DataInputStream
import java.io.EOFException
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.URLDecoder
import java.security.MessageDigest
import java.util.Base64
import java.util.Collections
import java.util.Locale
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.logging.Logger
import org.json.JSONArray
import org.json.JSONObject

class BackendStandIn(private val catalogFile: File) : Closeable {
    private val loopback: InetAddress = InetAddress.getByName("127.0.0.1")
    private val log = Logger.getLogger("BackendStandIn")
    private val servers = LinkedHashMap<String, Server>()
    private var disabledServerIds = JSONArray()
    private var disabledProtocols = JSONArray()
    private val received = Collections.synchronizedList(ArrayList<JSONObject>())
    private var http: HttpServer? = null
    private var executor: ExecutorService? = null

    val baseUrl: String
        get() = "http://127.0.0.1:${http?.address?.port ?: throw IllegalStateException("not started")}"

    val probeUrl: String get() = "$baseUrl/generate_204"

    /** Report bodies POSTed to /v1/reports, in order. */
    val reports: List<JSONObject> get() = synchronized(received) { received.toList() }

    /** One catalog server, with the ports picked for it at start. */
    private inner class Server(o: JSONObject) {
        val id: String = o.getString("id")
        val name: String = o.optString("name", id)
        val flag: String = o.optString("flag")
        /** Loopback address the server's endpoints listen on; another 127.x address stands for another ingress. */
        val host: String = o.optString("host", "127.0.0.1")
        val priority: Int = o.optInt("priority", 0)
        val protocols = strings(o.optJSONArray("protocols"))
        val fallbackProtocols = strings(o.optJSONArray("fallbackProtocols"))
        val extraProtocols = strings(o.optJSONArray("extraProtocols"))
        val transportOrder = strings(o.optJSONArray("transportOrder"))
        val paid: Boolean = o.optBoolean("paid", false)
        val options: JSONObject = o.optJSONObject("options") ?: JSONObject()
        val emergency = strings(o.optJSONArray("emergency"))
        val offered get() = (protocols + fallbackProtocols + extraProtocols).distinct()
        var tcpPort = 0
        var udpPort = 0
        var endpoint: Endpoint? = null
    }

    fun start(): BackendStandIn {
        check(http == null) { "already started" }
        val data = JSONObject(catalogFile.readText(Charsets.UTF_8))
        disabledServerIds = data.optJSONArray("disabledServerIds") ?: JSONArray()
        disabledProtocols = data.optJSONArray("disabledProtocols") ?: JSONArray()
        val list = data.optJSONArray("servers") ?: JSONArray()
        for (i in 0 until list.length()) {
            val server = Server(list.getJSONObject(i))
            // Ports are picked even for a down server, so its address refuses connects and a later
            // setServerDown(id, false) reopens the same ports its profiles name.
            val endpoint = Endpoint(server, 0, 0)
            server.tcpPort = endpoint.tcp.localPort
            server.udpPort = endpoint.udp.localPort
            if (list.getJSONObject(i).optBoolean("down", false)) endpoint.close() else server.endpoint = endpoint
            servers[server.id] = server
        }
        val pool = Executors.newCachedThreadPool { r -> Thread(r, "backend-http").apply { isDaemon = true } }
        val server = HttpServer.create(InetSocketAddress(loopback, 0), 0)
        server.createContext("/") { ex -> handle(ex) }
        server.executor = pool
        server.start()
        executor = pool
        http = server
        log.fine("backend on $baseUrl: " + servers.values.joinToString { "${it.id} tcp=${it.tcpPort} udp=${it.udpPort}" })
        return this
    }

    /** Closes (down) or reopens (up) the server's endpoints; open connections through it are cut. */
    @Synchronized
    fun setServerDown(id: String, down: Boolean) {
        val server = servers[id] ?: throw IllegalArgumentException("unknown server $id")
        if (down) {
            server.endpoint?.close()
            server.endpoint = null
        } else if (server.endpoint == null) {
            server.endpoint = Endpoint(server, server.tcpPort, server.udpPort)
        }
        log.fine("server $id down=$down")
    }

    @Synchronized
    override fun close() {
        http?.stop(0)
        executor?.shutdownNow()
        servers.values.forEach { it.endpoint?.close(); it.endpoint = null }
    }

    // --- HTTP API ---

    private fun handle(ex: HttpExchange) {
        try {
            val path = ex.requestURI.path
            val get = ex.requestMethod == "GET"
            when {
                get && path == "/generate_204" -> send(ex, 204, null)
                get && path == "/v1/servers" -> send(ex, 200, JSONObject().put("servers", JSONArray(servers.values.map { catalogEntry(it) })))
                get && path == "/v1/config" -> send(
                    ex, 200,
                    JSONObject().put("disabledServerIds", disabledServerIds).put("disabledProtocols", disabledProtocols),
                )
                get && path == "/v1/emergency" -> {
                    // A paid server hands out nothing, not even in an emergency.
                    val profiles = servers.values.filter { !it.paid }.flatMap { s ->
                        s.emergency.mapNotNull { t -> profile(s, t)?.also { it.getJSONObject("options").put("emergency", "true") } }
                    }
                    send(ex, 200, JSONObject().put("profiles", JSONArray(profiles)))
                }
                get && path.startsWith("/v1/servers/") && path.endsWith("/profile") -> {
                    val server = servers[path.removePrefix("/v1/servers/").removeSuffix("/profile")]
                    val transport = query(ex)["transport"].orEmpty()
                    val profile = server?.takeIf { transport in it.offered }?.let { profile(it, transport) }
                    when {
                        server == null -> send(ex, 404, JSONObject().put("error", "unknown_server"))
                        server.paid -> send(ex, 402, JSONObject().put("error", "payment_required"))
                        profile == null -> send(ex, 404, JSONObject().put("error", "unknown_transport"))
                        else -> send(ex, 200, profile)
                    }
                }
                ex.requestMethod == "POST" && path == "/v1/reports" -> {
                    val body = ex.requestBody.readBytes().toString(Charsets.UTF_8)
                    val report = try {
                        JSONObject(body)
                    } catch (e: Exception) {
                        null
                    }
                    if (report == null) {
                        send(ex, 400, JSONObject().put("error", "bad_json"))
                    } else {
                        received.add(report)
                        send(ex, 204, null)
                    }
                }
                else -> send(ex, 404, JSONObject().put("error", "not_found"))
            }
        } catch (e: Exception) {
            log.warning("request ${ex.requestURI} failed: $e")
            runCatching { send(ex, 500, JSONObject().put("error", e.toString())) }
        } finally {
            ex.close()
        }
    }

    private fun send(ex: HttpExchange, code: Int, body: JSONObject?) {
        if (body == null) {
            ex.sendResponseHeaders(code, -1)
            return
        }
        val bytes = body.toString().toByteArray(Charsets.UTF_8)
        ex.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun query(ex: HttpExchange): Map<String, String> =
        ex.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }.associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8")
        }

    private fun catalogEntry(s: Server): JSONObject = JSONObject()
        .put("id", s.id)
        .put("name", s.name)
        .put("address", "${s.host}:${s.tcpPort}")
        .put("flag", s.flag)
        .put("priority", s.priority)
        .put("protocols", JSONArray(s.protocols))
        .put("fallbackProtocols", JSONArray(s.fallbackProtocols))
        .put("extraProtocols", JSONArray(s.extraProtocols))
        .put("transportOrder", JSONArray(s.transportOrder))

    /** The server's profile for [transport]; null when there is no template for it. */
    private fun profile(s: Server, transport: String): JSONObject? {
        val config = config(s, transport) ?: return null
        return JSONObject()
            .put("id", s.id)
            .put("name", s.name)
            .put("protocol", canonicalProtocol(transport))
            .put("transport", transport)
            .put("config", config)
            .put("options", JSONObject(s.options.toString()))
    }

    // --- config templates ---

    private fun config(s: Server, transport: String): String? {
        val name = s.name.replace(' ', '-')
        val sni = firstSni(s) ?: "${s.id}.example"
        return when (val key = canonicalProtocol(transport)) {
            "wireguard", "amneziawg", "wireguard_udp2raw" -> {
                // udp2raw carries the WireGuard datagrams over the server's TCP endpoint.
                val port = if (key == "wireguard_udp2raw") s.tcpPort else s.udpPort
                val junk = if (key == "amneziawg") "Jc = 4\nJmin = 40\nJmax = 70\n" else ""
                "[Interface]\nPrivateKey = ${b64(s.id, "client-private")}\nAddress = 10.8.0.2/32\nDNS = 10.8.0.1\n" +
                    "MTU = 1280\n$junk\n[Peer]\nPublicKey = ${b64(s.id, "server-public")}\nAllowedIPs = 0.0.0.0/0\n" +
                    "Endpoint = ${s.host}:$port\nPersistentKeepalive = 25\n"
            }
            "vless" -> {
                val t = transport.lowercase(Locale.ROOT)
                val tokens = t.split('_', '-')
                val tls = "security=tls&sni=$sni"
                val params = when {
                    "xhttp" in tokens -> "type=xhttp&path=/x&$tls"
                    "grpc" in tokens -> "type=grpc&serviceName=svc&$tls"
                    "ws" in tokens -> "type=ws&path=/ws&$tls"
                    "tls" in tokens -> "type=tcp&$tls"
                    else -> "type=tcp&security=reality&sni=$sni&pbk=${b64url(s.id, "reality-public")}&sid=${hex(s.id, "short-id", 8)}"
                }
                "vless://${uuid(s.id, "vless")}@${s.host}:${s.tcpPort}?$params#$name"
            }
            "hysteria2" -> "hysteria2://${hex(s.id, "hysteria2", 32)}@${s.host}:${s.tcpPort}?sni=$sni#$name"
            "tuic" -> "tuic://${uuid(s.id, "tuic")}:${hex(s.id, "tuic", 32)}@${s.host}:${s.tcpPort}?congestion_control=bbr#$name"
            "aminyx" -> "aminyx://${hex(s.id, "aminyx", 32)}@${s.host}:${s.tcpPort}?sni=$sni#$name"
            else -> null
        }
    }

    private fun firstSni(s: Server): String? = try {
        JSONArray(s.options.optString("route_options", "[]")).optJSONObject(0)?.optString("sni")?.takeIf { it.isNotBlank() }
    } catch (e: Exception) {
        null
    }

    private fun digest(id: String, purpose: String): ByteArray =
        MessageDigest.getInstance("SHA-256").digest("$id/$purpose".toByteArray(Charsets.UTF_8))

    private fun b64(id: String, purpose: String) = Base64.getEncoder().encodeToString(digest(id, purpose))

    private fun b64url(id: String, purpose: String) =
        Base64.getUrlEncoder().withoutPadding().encodeToString(digest(id, purpose))

    private fun hex(id: String, purpose: String, chars: Int) =
        digest(id, purpose).joinToString("") { "%02x".format(it) }.take(chars)

    private fun uuid(id: String, purpose: String) = UUID.nameUUIDFromBytes("$id/$purpose".toByteArray(Charsets.UTF_8)).toString()

    private fun strings(a: JSONArray?): List<String> = (0 until (a?.length() ?: 0)).map { a!!.getString(it) }

    // --- endpoints ---

    /** A server's TCP and UDP endpoints and the connections they carry. */
    private inner class Endpoint(private val server: Server, tcpPort: Int, udpPort: Int) : Closeable {
        val tcp = ServerSocket().apply {
            reuseAddress = true
            bind(InetSocketAddress(InetAddress.getByName(server.host), tcpPort))
        }
        val udp = DatagramSocket(InetSocketAddress(InetAddress.getByName(server.host), udpPort))
        private val live = Collections.synchronizedSet(HashSet<Socket>())

        @Volatile
        private var closed = false

        init {
            daemon("${server.id}-tcp") { acceptLoop() }
            daemon("${server.id}-udp") { udpLoop() }
        }

        override fun close() {
            closed = true
            runCatching { tcp.close() }
            udp.close()
            synchronized(live) { live.toList() }.forEach { runCatching { it.close() } }
        }

        private fun acceptLoop() {
            while (!closed) {
                val conn = try {
                    tcp.accept()
                } catch (e: IOException) {
                    return
                }
                live.add(conn)
                daemon("${server.id}-conn") {
                    try {
                        serve(conn)
                    } catch (e: IOException) {
                        // The client went away or the endpoint closed.
                    } finally {
                        live.remove(conn)
                        runCatching { conn.close() }
                    }
                }
            }
        }

        private fun udpLoop() {
            val buf = ByteArray(65535)
            while (!closed) {
                val packet = DatagramPacket(buf, buf.size)
                try {
                    udp.receive(packet)
                    val reply = answer(packet.data.copyOfRange(packet.offset, packet.offset + packet.length))
                    udp.send(DatagramPacket(reply, reply.size, packet.socketAddress))
                } catch (e: IOException) {
                    if (closed) return
                }
            }
        }

        /** First line: `CONNECT host:port` (relay) or `UDP` (length-framed datagrams). */
        private fun serve(conn: Socket) {
            conn.tcpNoDelay = true
            conn.soTimeout = 10_000
            val input = conn.getInputStream()
            val output = conn.getOutputStream()
            val line = readLine(input) ?: return
            conn.soTimeout = 0
            when {
                line.startsWith("CONNECT ") -> relay(conn, input, output, line.removePrefix("CONNECT ").trim())
                line == "UDP" -> frames(input, output)
                else -> output.write("ERR bad request\n".toByteArray())
            }
        }

        private fun relay(conn: Socket, input: InputStream, output: OutputStream, dest: String) {
            val host = dest.substringBeforeLast(':').removePrefix("[").removeSuffix("]")
            val port = dest.substringAfterLast(':').toIntOrNull()
            if (port == null || host != "127.0.0.1") {
                output.write("ERR destination not allowed\n".toByteArray())
                return
            }
            val upstream = Socket()
            live.add(upstream)
            try {
                try {
                    upstream.connect(InetSocketAddress(host, port), 3_000)
                } catch (e: IOException) {
                    output.write("ERR ${e.message ?: "connect failed"}\n".toByteArray())
                    return
                }
                upstream.tcpNoDelay = true
                output.write("OK\n".toByteArray())
                output.flush()
                val upIn = upstream.getInputStream()
                val upOut = upstream.getOutputStream()
                val back = daemon("${server.id}-relay") { pump(upIn, output, conn) }
                pump(input, upOut, upstream)
                back.join()
            } finally {
                live.remove(upstream)
                runCatching { upstream.close() }
            }
        }

        /** Copies until end of stream, then half-closes [to]'s socket. */
        private fun pump(from: InputStream, to: OutputStream, toSocket: Socket) {
            val buf = ByteArray(16 * 1024)
            try {
                while (true) {
                    val n = from.read(buf)
                    if (n < 0) break
                    to.write(buf, 0, n)
                    to.flush()
                }
            } catch (e: IOException) {
                // Either side closed.
            }
            runCatching { toSocket.shutdownOutput() }
        }

        private fun frames(input: InputStream, output: OutputStream) {
            val data = DataInputStream(input)
            while (true) {
                val length = try {
                    data.readUnsignedShort()
                } catch (e: EOFException) {
                    return
                }
                val datagram = ByteArray(length)
                data.readFully(datagram)
                val reply = answer(datagram)
                val frame = ByteArray(2 + reply.size)
                frame[0] = (reply.size shr 8).toByte()
                frame[1] = reply.size.toByte()
                reply.copyInto(frame, 2)
                output.write(frame)
                output.flush()
            }
        }
    }

    /** The WireGuard-family peer: handshake and keepalive answered, anything else echoed. */
    private fun answer(datagram: ByteArray): ByteArray {
        // Answers plain text markers. A real WireGuard peer exchanges binary handshake messages
        // and silently drops packets it cannot authenticate, whereas this echoes them back.
        val text = String(datagram, Charsets.UTF_8).trim()
        return when {
            text.startsWith("HANDSHAKE ") -> "HANDSHAKE_OK".toByteArray()
            text == "KEEPALIVE" -> "KEEPALIVE_OK".toByteArray()
            else -> datagram
        }
    }

    private fun readLine(input: InputStream): String? {
        val bytes = java.io.ByteArrayOutputStream()
        while (bytes.size() < 1024) {
            val b = input.read()
            if (b < 0) return null
            if (b == '\n'.code) return bytes.toString(Charsets.UTF_8.name()).trimEnd('\r')
            bytes.write(b)
        }
        return null
    }

    private fun daemon(name: String, body: () -> Unit): Thread =
        Thread(body, "backend-$name").apply { isDaemon = true; start() }
}
