package core

import app.vpn.VpnProtocol

/** Progress of a connect attempt, for the UI. */
sealed class ConnectStatus {
    object Idle : ConnectStatus()
    class Connecting(val message: String) : ConnectStatus()
    class Verifying : ConnectStatus()
    class Failed(val message: String) : ConnectStatus()
}

/** Trying [serverName]; once [protocol] is set, connected to it. */
class ServerStatus(val serverName: String, val protocol: VpnProtocol? = null) : ConnectStatus()

class StatusMessage(val message: String) : ConnectStatus()
