package probe

/** Outcome of a quick reachability probe. */
enum class ProbeStatus { Working, Failed }

/** One probe of [serverId]'s endpoint for [transport]; [latencyMs] only when it worked. */
data class ProbeRecord(
    val serverId: String,
    val transport: String,
    val status: ProbeStatus,
    val latencyMs: Int?,
    val checkedAtMs: Long,
)
