package app.vpn

/**
 * One server of the backend's catalog. [address] is the host:port of its TCP endpoint, the one a
 * probe connects to; [transport] is set only on a probe target's copy.
 */
data class ServerConfig(
    val id: String,
    val name: String,
    val address: String,
    val transport: String? = null,
    val flag: String = "",
    val country: String = "",
    val load: Int? = null,
    val pingMs: Int? = null,
    val protocols: List<String> = emptyList(),
    val fallbackProtocols: List<String> = emptyList(),
    val extraProtocols: List<String> = emptyList(),
    val priority: Int = 0,
    val transportOrder: List<String> = emptyList(),
) {
    /** Every transport the server still offers after remote-config filtering. */
    val transports: List<String>
        get() = (protocols + fallbackProtocols + extraProtocols).distinct()
}
