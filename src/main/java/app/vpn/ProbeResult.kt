package app.vpn

/** The HTTP probe of one health check: where it stopped, why, and what it moved. */
data class ProbeResult(
    val stage: String?,
    val reason: String?,
    val detail: String?,
    val elapsedMs: Long?,
    val code: Int?,
    val bytesSent: Long?,
    val bytesReceived: Long?,
)
