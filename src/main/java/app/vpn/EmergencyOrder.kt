package app.vpn

import com.drarirel.app.data.PreparedVpnProfile
import com.drarirel.app.data.VpnTransport

/** Emergency order on cellular: XHTTP, then AmneziaWG, then Reality, then the rest. */
class EmergencyOrder : Comparator<PreparedVpnProfile> {
    private fun rank(p: PreparedVpnProfile): Int = when {
        p.transport == VpnTransport.XHTTP -> 0
        p.server.protocol == VpnProtocol.AmneziaWG -> 1
        p.transport == VpnTransport.TCP_REALITY -> 2
        else -> 3
    }

    override fun compare(a: PreparedVpnProfile, b: PreparedVpnProfile): Int = rank(a).compareTo(rank(b))
}
