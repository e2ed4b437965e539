package app.vpn

import android.content.Context
import core.VpnProfile

/** Brings one protocol's tunnel up and down. */
interface TunnelRunner {
    suspend fun start(server: VpnProfile, context: Context): Boolean
    suspend fun stop()
    fun readStats(): TunnelStatsSnapshot?
}
