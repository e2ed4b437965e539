/*
 * Tests the connect job end to end against the test backend and engine. It covers score ranking
 * for auto connects, a picked server with a forced transport, and a pick replacing a running
 * attempt. It also covers exact mode, the paywall, the emergency path after all routes fail,
 * failure diagnostics, the cached and legacy route phases, and tunnel stats around a disconnect.
 * Results are checked through the service's state flows, the engine's active server and protocol,
 * log lines and submitted reports.
 */
package com.drarirel.app.vpn

import app.vpn.ConnectionState
import app.vpn.NetworkType
import backend.BackendStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import testing.VpnTest
import java.io.File

class ConnectJobsTest : VpnTest() {
    @Test
    fun autoConnectTakesTheBestScoredServer() {
        // If the other metrics are equal, smartScore's 0.1 priority weight gives high 9 points
        // against 1 for low, so high ranks first.
        start(server("low", "amneziawg", priority = 10), server("high", "amneziawg", priority = 90))
        assertEquals(ConnectionState.Connected, connect())
        assertEquals("high", engine.getActiveServerId())
        assertEquals("Name high", DrariRelService._connectedServerName.value)
    }

    @Test
    fun pickedServerAndForcedTransport() {
        start(server("a", "amneziawg", "xray_reality_tcp", priority = 90), server("b", "amneziawg", priority = 10))
        assertEquals(ConnectionState.Connected, connect("b"))
        assertEquals("b", engine.getActiveServerId())
        // The forced transport goes before the server's own order.
        assertEquals(ConnectionState.Connected, connect("a", "xray_reality_tcp"))
        // The xray_reality_tcp transport shows up as the vless protocol.
        assertEquals("vless", engine.getActiveProtocolName())
    }

    @Test
    fun aPickReplacesAConnectStillTrying() {
        start(server("a", "amneziawg", priority = 90, extra = ""","down":true"""), server("b", "amneziawg", priority = 10))
        send(DrariRelService.ACTION_DISCONNECT)
        // An auto connect is still on the down server a when the user picks b.
        manager.connect(null, null, false)
        // Waits for the first attempt log, so the pick lands while the auto job is still busy with
        // the down server a.
        assertTrue(os.waitUntil(10_000L) { logs("ATTEMPT_PROFILE").isNotEmpty() })
        assertEquals(ConnectionState.Connected, connect("b"))
        assertEquals("b", engine.getActiveServerId())
    }

    @Test
    fun exactConnectsOneTransportOrFailsWithItsMessage() {
        start(server("a", "amneziawg", "xray_reality_tcp"))
        assertEquals(ConnectionState.Connected, connect("a", "xray_reality_tcp", exact = true))
        assertEquals("vless", engine.getActiveProtocolName())
        // A transport the server doesn't offer: no fallback to the ones it does.
        assertEquals(ConnectionState.Failed, connect("a", "tuic", exact = true))
        assertEquals("Name a: tuic \u043d\u0435 \u043f\u043e\u0434\u043a\u043b\u044e\u0447\u0438\u043b\u0441\u044f", failedMessage())
        // An unknown server id also fails, with a different message than an unoffered transport.
        assertEquals(ConnectionState.Failed, connect("nowhere", "amneziawg", exact = true))
        assertEquals(
            "\u041d\u0435\u0442 \u0442\u0430\u043a\u043e\u0439 \u0441\u0442\u0440\u043e\u043a\u0438 \u0438\u043b\u0438 \u0442\u0440\u0430\u043d\u0441\u043f\u043e\u0440\u0442\u0430",
            failedMessage(),
        )
    }

    @Test
    fun paywallEndsTheCycle() {
        start(server("paid", "amneziawg", extra = ""","paid":true"""), server("free", "amneziawg", priority = 0))
        assertEquals(ConnectionState.Failed, connect("paid"))
        assertTrue(engine.paywallBlocked)
        assertTrue(failedMessage().startsWith("\u041d\u0443\u0436\u043d\u0430 \u043f\u043e\u0434\u043f\u0438\u0441\u043a\u0430"))
        // No attempt is logged: the paywall stops the cycle before any profile is tried.
        assertTrue(logs("ATTEMPT_PROFILE").isEmpty())
    }

    @Test
    fun allRoutesFailedThenEmergencyThenFailed() {
        start(
            server("a", "xray_reality_tcp", extra = ""","down":true"""),
            server("e", "xray_reality_tcp", extra = ""","down":true,"emergency":["xray_xhttp"]"""),
        )
        assertEquals(ConnectionState.Failed, connect())
        // After both down servers fail, the emergency transport listed on e is tried, and the log
        // names it XHTTP.
        assertTrue(logs("ATTEMPT_PROFILE").any { "emergency=true" in it && "transport=XHTTP" in it })
        assertEquals("\u0412\u0441\u0435 \u0441\u0435\u0440\u0432\u0435\u0440\u044b \u043d\u0435\u0434\u043e\u0441\u0442\u0443\u043f\u043d\u044b", failedMessage())
        assertEquals("all_network_paths_failed", DrariRelService._debugInfo.value.lastFailure)
    }

    @Test
    fun failedAttemptIsDiagnosedAndSubmitted() {
        start(server("a", "xray_reality_tcp", priority = 90, extra = ""","down":true"""), server("b", "amneziawg", priority = 10))
        assertEquals(ConnectionState.Connected, connect())
        assertEquals("b", engine.getActiveServerId())
        val failure = reports("failure").single()
        assertEquals("a", failure.getString("server_id"))
        val diag = failure.getJSONObject("diag")
        // The expected pair matches EngineErrorClassifier's stage and its reason for errors that
        // mention refused or unreachable.
        assertEquals("engine_start", diag.getString("failure_category"))
        assertEquals("upstream_unreachable", diag.getString("timeout_category"))
        assertTrue(diag.getString("engine_error").isNotEmpty())
        // The failure and the later success report share a cycle_id, so both belong to one connect
        // cycle.
        assertEquals(failure.getString("cycle_id"), reports("success").single().getString("cycle_id"))
    }

    @Test
    fun cachedRouteIsReusedAndAStaleOneRemoved() {
        start(server("a", "amneziawg", extra = ""","host":"127.0.0.2""""))
        assertEquals(ConnectionState.Connected, connect())
        assertEquals(ConnectionState.Connected, connect())
        // The second connect reuses the route cached by the first, so only one cached try is
        // logged.
        assertEquals(1, logs("PHASE_CACHED try").size)
        // The server moves to another ingress: the cached route is stale.
        backend.close()
        val file = File.createTempFile("catalog", ".json").apply { deleteOnExit() }
        file.writeText("""{"servers":[${server("a", "amneziawg")}]}""")
        backend = BackendStandIn(file).start()
        os.writeSettings(backend, "off", null, null)
        assertEquals(ConnectionState.Connected, connect())
        assertEquals(1, logs("PHASE_CACHED skip stale").size)
        assertEquals("127.0.0.1", engine.configRepo.cachedProfile(NetworkType.WIFI)!!.host)
    }

    @Test
    fun legacyProfileIsClaimedOnce() {
        start(server("a", "amneziawg"))
        send(DrariRelService.ACTION_DISCONNECT)
        val legacy = engine.configRepo.profileFile("amneziawg")
        legacy.parentFile!!.mkdirs()
        // Writes an amneziawg config where the legacy profile file lives, before any connect.
        legacy.writeText("[Interface]\nPrivateKey = a2V5\nAddress = 10.8.0.2/32\n[Peer]\nPublicKey = cGVlcg==\nEndpoint = 127.0.0.1:9\n")
        assertEquals(ConnectionState.Connected, connect())
        assertEquals(ConnectionState.Connected, connect())
        // Only the first connect tries the legacy profile, so it is claimed once.
        assertEquals(1, logs("PHASE_LEGACY try").size)
        assertEquals("a", engine.getActiveServerId())
    }

    @Test
    fun activeTunnelStatsThenDisconnect() {
        start(server("a", "amneziawg"))
        assertEquals(ConnectionState.Connected, connect())
        val stats = engine.readActiveTunnelStats()
        assertNotNull(stats)
        // A live tunnel must show a recent handshake and received bytes.
        assertTrue(stats!!.hasRecentHandshake && stats.rx > 0)
        send(DrariRelService.ACTION_DISCONNECT)
        assertTrue(os.waitUntil(10_000L) { DrariRelService.connectionState.value == ConnectionState.Disconnected })
        // After the disconnect there are no tunnel stats, no active server and no handoff needed.
        assertNull(engine.readActiveTunnelStats())
        assertNull(engine.getActiveServerId())
        assertFalse(engine.needsControlledHandoff(NetworkType.CELLULAR))
    }
}
