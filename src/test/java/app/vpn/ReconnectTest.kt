/*
 * Tests how a connected VPN reacts to network changes. A healthy tunnel is kept, and a tunnel to a
 * server that went down is replaced by the next server. A disconnect or a user connect ends a
 * rebuild in progress, and a reconnect attempt waits out a time with no network. Each test starts
 * the service with a small catalog, changes the simulated network, and waits on the manager's
 * state flows.
 */
package app.vpn

import com.drarirel.app.vpn.DrariRelService
import com.drarirel.app.vpn.ReconnectHoldService
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import smart.ReconnectStatsStore
import testing.VpnTest
import kotlin.concurrent.thread

class ReconnectTest : VpnTest() {
    /**
     * Waits in two phases: up to 5 s for the manager to react with a pending or running reconnect,
     * then up to 60 s for it to settle. The assertions that follow therefore see the finished
     * outcome.
     */
    private fun switchNetwork(to: NetworkType) {
        os.setNetwork(to)
        manager.connectionManager.refresh()
        assertTrue(os.waitUntil(5_000L) { manager.pendingReconnect.value != null || manager.reconnecting.value })
        assertTrue(os.waitUntil(60_000L) { manager.pendingReconnect.value == null && !manager.reconnecting.value })
    }

    @Test
    fun healthyTunnelIsKeptAcrossANetworkChange() {
        start(server("a", "amneziawg"), server("b", "amneziawg", priority = 0))
        assertEquals(ConnectionState.Connected, connect())
        switchNetwork(NetworkType.CELLULAR)
        assertEquals("tunnel survived network change", DrariRelService._debugInfo.value.reconnectReason)
        assertEquals(ConnectionState.Connected, DrariRelService.connectionState.value)
        assertEquals("a", engine.getActiveServerId())
        // A tunnel that survived needs no controlled handoff to the new network.
        assertFalse(engine.needsControlledHandoff(NetworkType.CELLULAR))
        assertEquals(0, manager.attemptCount)
    }

    @Test
    fun deadPathIsRejectedAndReconnected() {
        start(server("a", "amneziawg", priority = 90), server("b", "amneziawg", priority = 10))
        assertEquals(ConnectionState.Connected, connect())
        assertEquals("a", engine.getActiveServerId())
        backend.setServerDown("a", true)
        switchNetwork(NetworkType.CELLULAR)
        assertEquals(ConnectionState.Connected, DrariRelService.connectionState.value)
        assertEquals("b", engine.getActiveServerId())
        // The reconnect counter sits under the per-server key prefix of the cellular bucket, so
        // the dead server a must show exactly one reconnect there.
        val key = ReconnectStatsStore.serverKey(app.net.networkBucket(NetworkType.CELLULAR, null), "a") + "reconnects"
        assertEquals(1, manager.serverStats.prefs.getInt(key, 0))
        // No reconnect hold may outlive the finished switch.
        assertEquals(0, synchronized(ReconnectHoldService.holds) { ReconnectHoldService.holds.count })
    }

    /** Connected to a, then a goes down and the network changes: the routine rebuilds, trying a before b. */
    private fun rebuildAfterDeadPath() {
        start(server("a", "amneziawg", priority = 90), server("b", "amneziawg", priority = 10))
        assertEquals(ConnectionState.Connected, connect())
        backend.setServerDown("a", true)
        os.setNetwork(NetworkType.CELLULAR)
        manager.connectionManager.refresh()
        // Returns as soon as the service reports Connecting, so callers act while the rebuild is
        // still running.
        assertTrue(os.waitUntil(10_000L) { DrariRelService.connectionState.value == ConnectionState.Connecting })
    }

    @Test
    fun disconnectEndsAReconnect() {
        rebuildAfterDeadPath()
        send(DrariRelService.ACTION_DISCONNECT)
        assertTrue(os.waitUntil(15_000L) {
            !manager.reconnecting.value && DrariRelService.connectionState.value == ConnectionState.Disconnected
        })
        assertEquals(null, engine.getActiveServerId())
    }

    @Test
    fun userConnectReplacesAReconnect() {
        rebuildAfterDeadPath()
        assertEquals(ConnectionState.Connected, connect("b"))
        assertTrue(os.waitUntil(15_000L) { !manager.reconnecting.value })
        assertEquals(ConnectionState.Connected, DrariRelService.connectionState.value)
        assertEquals("b", engine.getActiveServerId())
    }

    @Test
    fun reconnectWaitsForANetwork() {
        start(server("a", "amneziawg"))
        assertEquals(ConnectionState.Connected, connect())
        os.setNetwork(NetworkType.NONE)
        manager.connectionManager.refresh()
        // The network comes back while the routine waits for it.
        val back = thread {
            Thread.sleep(2_000L)
            os.setNetwork(NetworkType.WIFI)
            manager.connectionManager.refresh()
        }
        // Runs one attempt routine directly and blocks the test until it ends. With the network
        // restored after about 2 s, it must end Connected after exactly one attempt.
        runBlocking { ReconnectAttemptRoutine(manager, 0L, "tunnel dead")() }
        back.join()
        assertEquals(ConnectionState.Connected, DrariRelService.connectionState.value)
        assertEquals(1, manager.attemptCount)
        assertTrue(os.waitUntil(2_000L) { synchronized(ReconnectHoldService.holds) { ReconnectHoldService.holds.count } == 0 })
    }
}
