/*
 * Tests engine rules from the inside. Each test boots the program through VpnTest, then reaches
 * private engine methods and the lastAttempt field by reflection. The helpers chain together:
 * variant builds a prepared profile through configRepo, variants expands it with profileVariants
 * for WIFI, and order lists the ids that selectAutoServers returns. Engine and manager exist only
 * after boot or start, so every test calls one of them first.
 */
package com.drarirel.app.vpn

import app.net.networkBucket
import app.vpn.AttemptTrace
import app.vpn.ConnectResult
import app.vpn.ConnectResult.*
import app.vpn.NetworkType.WIFI
import app.vpn.ProbeResult
import app.vpn.VpnProtocol
import catalog.ProfileSource
import com.drarirel.app.data.PreparedVpnProfile
import com.drarirel.app.data.VpnTransport
import core.VpnProfile
import diag.DiagReport
import kotlinx.coroutines.runBlocking
import org.junit.Assert.*
import org.junit.Test
import probe.ProbeStatus
import probe.ProbeStore
import smart.ReconnectStatsStore

class EngineRulesTest : testing.VpnTest() {
    /**
     * A minimal WireGuard config with MTU 1280 and endpoint port 51820. profileVariants expects
     * these two values in its first variant, and swapping the MTU line gives the 1500 variant.
     */
    private val wg = "[Interface]\nPrivateKey = a\nMTU = 1280\n\n[Peer]\nPublicKey = b\nEndpoint = 127.0.0.1:51820\n"

    /** Backend up with [servers] and the catalog and remote config loaded, nothing tried. */
    private fun boot(vararg servers: String, top: String = "") { start(*servers, top = top); connect(exact = true) }

    /**
     * Takes the first declared method with that name, whatever its parameters. Reflection skips
     * Kotlin default arguments, so callers must pass every parameter, which is why
     * reportFailureIfRemote gets a trailing null. If the method is renamed, first throws.
     */
    private fun call(name: String, vararg args: Any?): Any? =
        engine.javaClass.declaredMethods.first { it.name == name }.apply { isAccessible = true }.invoke(engine, *args)

    private fun variant(config: String, proto: VpnProtocol, opts: Map<String, String> = emptyMap(), id: String = "s1",
                        src: ProfileSource = ProfileSource.Network) =
        engine.configRepo.toVariant(VpnProfile(id, id, config, proto, opts), src)

    @Suppress("UNCHECKED_CAST")
    private fun variants(v: PreparedVpnProfile) = call("profileVariants", v, WIFI) as List<PreparedVpnProfile>

    /**
     * Each call also advances the stored connctr_WIFI counter by one, as the last assertion of
     * explorationSwap shows.
     */
    private fun order() = runBlocking { engine.selectAutoServers(WIFI) }.map { it.id }

    @Test fun profileVariants() {
        boot()
        // The x is skipped and the spaces are tolerated. Ports come first at the config's MTU
        // 1280, then the other MTUs on port 51820. 1500 is absent, and there are five entries in
        // all.
        val base = variant(wg, VpnProtocol.WireGuard, mapOf("port_options" to "51820, x,51821,51822", "mtu_options" to "1280,1400,1380,1500"))
        assertEquals(listOf(51820 to 1280, 51821 to 1280, 51822 to 1280, 51820 to 1400, 51820 to 1380),
            variants(base).map { it.port to it.mtu })
        // Same options with MTU 1500. Once it is recorded as preferred for WIFI, it must come
        // first, and 51820/1380 drops out of the five.
        val cut = variant(wg.replace("MTU = 1280", "MTU = 1500"), VpnProtocol.WireGuard, base.server.options)
        manager.serverStats.recordPreferred(WIFI, cut.id)
        val preferred = variants(base)
        assertEquals(cut.id, preferred[0].id)
        assertEquals(listOf(51820 to 1500, 51820 to 1280, 51821 to 1280, 51822 to 1280, 51820 to 1400), preferred.map { it.port to it.mtu })

        val vless = "vless://u@127.0.0.1:443?type=tcp&security=reality&sni=a.example#N"
        // The port-0 route is expected to be dropped, and port_options ignored while this JSON
        // parses. The 443 route keeps the link's own sni a.example, and 2053, which has no sni,
        // keeps it too.
        val routes = """[{"port":443,"sni":"x.example"},{"port":8443,"sni":"b.example"},{"port":0},{"port":2053}]"""
        val rv = variants(variant(vless, VpnProtocol.VLESS, mapOf("route_options" to routes, "port_options" to "9000")))
        assertEquals(listOf(443, 8443, 2053), rv.map { it.port })
        assertEquals(listOf("a.example", "b.example", "a.example"), rv.map { Regex("sni=([^&#]+)").find(it.server.configText)!!.groupValues[1] })
        val fallback = variants(variant(vless, VpnProtocol.VLESS, mapOf("route_options" to "{bad", "port_options" to "443,9000")))
        assertEquals(listOf(443, 9000), fallback.map { it.port })
    }

    @Test fun failureStampsAndBans() {
        boot()
        val stats = manager.serverStats
        // Must match the key the stats store writes bans under, or the reads below see only the 0
        // defaults.
        val key = ReconnectStatsStore.serverKey(networkBucket(WIFI, manager.networkIdentity.currentCarrier()), "s1")
        repeat(4) { stats.recordResult("WIFI", "s1", true, 100, 100, VpnTransport.UDP, null) }
        val v = variant(wg, VpnProtocol.WireGuard)
        // Returns the time just after the call. A ban set during the call therefore ends between
        // t0 and this time, each plus the scheduled minutes.
        fun fail(p: PreparedVpnProfile = v): Long { call("reportFailureIfRemote", p, HandshakeFailed, WIFI, null); return System.currentTimeMillis() }
        fun bannedFor(t0: Long, t1: Long, min: Int) =
            assertTrue(stats.prefs.getLong(key + "banned_until_ms", 0L) in (t0 + min * 60_000L)..(t1 + min * 60_000L))
        // Two failures are stamped within 30 minutes (1_800_000 ms) without a ban. The third bans
        // for the first schedule entry and the fourth for the second.
        repeat(2) { fail() }
        assertEquals(2, stats.recentCount(1_800_000L, "fail_s1_wireguard"))
        assertEquals(0L, stats.prefs.getLong(key + "banned_until_ms", 0L))
        var t0 = System.currentTimeMillis()
        bannedFor(t0, fail(), J3.BanSchedule.minutes[0])
        assertEquals(1, stats.prefs.getInt(key + "ban_count", 0))
        t0 = System.currentTimeMillis()
        bannedFor(t0, fail(), J3.BanSchedule.minutes[1])
        assertEquals(2, stats.prefs.getInt(key + "ban_count", 0))

        // A LocalFallback profile may leave no stamp and no key containing _s2_.
        fail(variant(wg, VpnProtocol.WireGuard, id = "s2", src = ProfileSource.LocalFallback))
        assertEquals(0, stats.recentCount(1_800_000L, "fail_s2_wireguard"))
        assertFalse(stats.prefs.all.keys.any { "_s2_" in it })
    }

    @Test fun explorationSwap() {
        // Probe-able transports and a runner-up that isn't fresh: the close-race probe must not undo the swap.
        boot(server("a", "xray_reality_tcp", priority = 90), server("b", "xray_reality_tcp", priority = 50))
        val stats = manager.serverStats
        fun wins(id: String, n: Int) = repeat(n) { stats.recordResult("WIFI", id, true, 100, 100, VpnTransport.UDP, null) }
        fun counter(n: Int) = stats.prefs.edit().putInt("connctr_WIFI", n).commit()
        // a has 7 wins; b has 3 wins and one failure. At counter 9, a stays first.
        wins("a", 7); wins("b", 3)
        stats.recordResult("WIFI", "b", false, null, 0, VpnTransport.UDP, null)
        counter(9)
        assertEquals("share 0.7 is no dominance", listOf("a", "b"), order())
        // After an eighth win for a, counter 19 swaps the order and 24 restores it. The swap
        // therefore depends on the counter, not only on the stats.
        wins("a", 1)
        counter(19)
        assertEquals(listOf("b", "a"), order())
        counter(24)
        assertEquals(listOf("a", "b"), order())
        assertEquals(25, stats.prefs.getInt("connctr_WIFI", 0))
    }

    @Test fun remoteConfigFiltering() {
        start(server("x1", "amneziawg", "wireguard", priority = 90), server("y1", "amneziawg", "wireguard", priority = 50),
            top = ""","disabledServerIds":[" X1 "],"disabledProtocols":["AmneziaWG "]""")
        assertEquals(app.vpn.ConnectionState.Connected, connect())
        val tried = logs("ATTEMPT_PROFILE ")
        assertTrue(tried.isNotEmpty())
        assertTrue(tried.toString(), tried.all { "server=y1 " in it && "protocol=wireguard " in it })
        assertEquals("y1" to "wireguard", engine.getActiveServerId() to engine.getActiveProtocolName())
    }

    @Test fun textRewrites() {
        boot()
        // maskedUuid keeps the uuid's first and last four characters around an ellipsis, and gives
        // - when there is no uuid.
        assertEquals("1234\u2026def0", call("maskedUuid", "id=12345678-9abc-def0-1234-56789abcdef0@h"))
        assertEquals("-", call("maskedUuid", "u@h:1"))
        // Only the first MTU line changes. With no MTU line, one is inserted right after
        // [Interface]; with no [Interface], nothing changes.
        assertEquals("[Interface]\nMTU = 1400\nA = 1\nMTU = 1300", call("rewriteMtu", "[Interface]\nMTU = 1280\nA = 1\nMTU = 1300", 1400))
        assertEquals("[Peer]\n[Interface]\nMTU = 1400\nA = 1", call("rewriteMtu", "[Peer]\n[Interface]\nA = 1", 1400))
        assertEquals("A = 1\n", call("rewriteMtu", "A = 1\n", 1400))
        assertEquals("[Peer]\nEndpoint = vpn.example:443\nA = 1", call("rewriteEndpointPort", "[Peer]\nEndpoint = vpn.example:51820\nA = 1", 443))
    }

    @Test fun diagPrecedence() {
        boot()
        val v = variant(wg, VpnProtocol.WireGuard)
        val probe = ProbeResult("connect", "refused", "d", 5L, null, 1L, 0L)
        fun diag(r: ConnectResult, failed: Boolean, p: ProbeResult?, err: String?): DiagReport {
            // Plants the trace that buildDiag reads, as a real attempt would leave it.
            engine.javaClass.getDeclaredField("lastAttempt").apply { isAccessible = true }.set(engine, AttemptTrace(failed, 10L, 20L, p, err))
            return call("buildDiag", v, r, WIFI) as DiagReport
        }
        fun cats(d: DiagReport) = listOf(d.failureCategory, d.timeoutCategory, d.engineError)
        // A failed engine start outranks the probe: engine_start, with its error classified as
        // binary_missing and kept. Without the failed flag, the probe's connect/refused wins and
        // engineError is null. A Healthy result clears all three.
        assertEquals(listOf("engine_start", "binary_missing", "cannot run program x"), cats(diag(HandshakeFailed, true, probe, "cannot run program x")))
        assertEquals(listOf("connect", "refused", null), cats(diag(VpnUnreachable, false, probe, "timeout")))
        assertEquals(listOf(null, null, null), cats(diag(Healthy, true, probe, "denied")))
        assertEquals("permission", diag.EngineErrorClassifier.classify("Cannot run program \"x\": error=13, Permission denied")!!.reason)
        val byResult = mapOf(HandshakeFailed to ("handshake" to "other"), HttpProbeFailed to ("http_probe" to "other"),
            VpnUnreachable to ("http_probe" to "other"), NoTraffic to ("traffic" to "no_traffic"), DeadDataPath to ("traffic" to "no_traffic"))
        for ((r, want) in byResult) assertEquals(r.name, want, diag(r, false, null, null).let { it.failureCategory to it.timeoutCategory })
    }

    @Test fun probeReordersCloseRace() {
        // d outranks l by priority but is down. Selection's probes must therefore put l first and
        // store one probe per server: Working for l, Failed for d.
        boot(server("d", "xray_reality_tcp", priority = 60, extra = ""","down":true"""), server("l", "xray_reality_tcp", priority = 50))
        assertEquals(listOf("l", "d"), order())
        val store = ProbeStore(os.app)
        assertEquals(ProbeStatus.Working, store.probesFor(WIFI, "l").single().status)
        assertEquals(ProbeStatus.Failed, store.probesFor(WIFI, "d").single().status)
    }
}
