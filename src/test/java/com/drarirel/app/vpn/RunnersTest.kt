/*
 * Drives every tunnel runner through connect, stats and disconnect against BackendStandIn, and
 * checks that no child process outlives a disconnect. Processes are counted as live descendants of
 * the test JVM minus a snapshot taken when the test instance is built, which JUnit does anew for
 * each test.
 */
package com.drarirel.app.vpn

import app.vpn.ConnectionState
import app.vpn.TunnelRunner
import kotlinx.coroutines.Job
import kotlinx.coroutines.runBlocking
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.shadows.ShadowLog
import java.io.OutputStream
import java.io.PrintStream

class RunnersTest : testing.VpnTest() {
    private fun pids() = ProcessHandle.current().descendants().filter { it.isAlive }.map { it.pid() }.toList()
    private val before = pids()
    /** Child processes started by this test that are still alive. */
    private fun children() = (pids() - before.toSet()).size

    @Test fun eachRunnerStartsReportsAndStops() {
        val transports = listOf("amneziawg", "wireguard", "wireguard_udp2raw", "xray_reality_tcp", "hysteria2", "tuic", "aminyx")
        start(server("s", *transports.toTypedArray()),
            server("d", "xray_reality_tcp", extra = ""","down":true"""), aminyx = "strict")
        // Each transport is forced with exact=true on server s. After disconnect, neither the
        // engine nor the runner fetched beforehand may still report stats.
        for (t in transports) {
            assertEquals(t, ConnectionState.Connected, connect("s", t, exact = true))
            val stats = engine.readActiveTunnelStats()
            assertTrue("$t: $stats", stats != null && stats.hasRecentHandshake)
            assertEquals(t, t == "wireguard_udp2raw", stats!!.summary.startsWith("udp2raw"))
            val runner = engine.javaClass.getDeclaredField("activeRunner").apply { isAccessible = true }.get(engine) as TunnelRunner
            runBlocking { manager.disconnect().join() }
            assertNull(t, engine.readActiveTunnelStats() ?: runner.readStats())
            assertEquals(t, 0, children())
        }

        // d's endpoints are closed. The attempt must end in ENGINE_START_FAILED for vless and
        // leave no process behind.
        assertEquals(ConnectionState.Failed, connect("d", "xray_reality_tcp", exact = true))
        assertTrue(logs("ENGINE_START_FAILED protocol=vless").isNotEmpty())
        assertEquals(0, children())
    }

    @Test fun disconnectWhileTun2socksStartsLeavesNoProcess() {
        start(server("s", "xray_reality_tcp"))
        var stopping: Job? = null
        // The user disconnects the moment tun2socks is launched, before its start returns.
        ShadowLog.stream = object : PrintStream(OutputStream.nullOutputStream()) {
            override fun println(x: String?) {
                // Fires from inside the log call itself, and only once, so disconnect starts while
                // tun2socks is still starting. If that line is never logged, stopping stays null
                // and the join below throws.
                if (stopping == null && x != null && "tun2socks launched" in x) stopping = manager.disconnect()
            }
        }
        try {
            connect("s", "xray_reality_tcp", exact = true)
        } finally {
            ShadowLog.stream = null
        }
        runBlocking { stopping!!.join() }
        assertEquals(0, children())
    }
}
