/*
 * Tests the aminyx modes. With preferred, a down aminyx node is tried first and the connect falls
 * back to an ordinary protocol. With strict, every attempt stays on aminyx and the connect fails
 * with the AMINYX_MODE code. A picked server with the aminyx transport connects on it, or fails
 * without fallback.
 */
package com.drarirel.app.vpn

import app.vpn.ConnectionState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import testing.VpnTest

class AminyxModesTest : VpnTest() {
    /**
     * x offers only aminyx and is down, while y offers amneziawg and aminyx at low priority, so a
     * fallback has somewhere to go.
     */
    private fun catalog() = arrayOf(
        server("x", "aminyx", priority = 90, extra = ""","down":true"""),
        server("y", "amneziawg", "aminyx", priority = 10),
    )

    @Test
    fun preferredFallsBackToTheOrdinaryProtocols() {
        start(*catalog(), aminyx = "preferred")
        assertEquals(ConnectionState.Connected, connect())
        assertEquals("amneziawg", engine.getActiveProtocolName())
        assertTrue(logs("ATTEMPT_PROFILE").first().contains("protocol=aminyx"))
    }

    @Test
    fun strictNeverFallsBack() {
        start(server("x", "aminyx", extra = ""","down":true"""), server("y", "amneziawg"), aminyx = "strict")
        assertEquals(ConnectionState.Failed, connect())
        assertEquals("AMINYX_MODE", DrariRelService._debugInfo.value.lastFailure)
        assertTrue(failedMessage().startsWith("Aminyx (\u0431\u0435\u0442\u0430)"))
        val attempts = logs("ATTEMPT_PROFILE")
        // The attempt list is the assertion message, so a failing run shows what was tried.
        assertTrue(attempts.toString(), attempts.isNotEmpty() && attempts.all { "protocol=aminyx" in it })
    }

    @Test
    fun pickedServerWithTheAminyxTransport() {
        start(*catalog(), aminyx = "preferred")
        assertEquals(ConnectionState.Connected, connect("y", "aminyx"))
        assertEquals("aminyx", engine.getActiveProtocolName())
        // The picked mode has no fallback: a picked node that fails ends in Failed.
        assertEquals(ConnectionState.Failed, connect("x", "aminyx"))
        assertTrue(failedMessage().startsWith("\u0421\u0435\u0440\u0432\u0435\u0440 \u043d\u0435 \u043e\u0442\u0432\u0435\u0442\u0438\u043b"))
    }
}
