package diag

import java.util.Locale

/** Sorts the error a runner left when its engine didn't start into a report's stage and reason. */
object EngineErrorClassifier {
    data class Category(val stage: String, val reason: String)

    private const val STAGE = "engine_start"

    /** null for no error; checks run in order, so the first match names the reason. */
    fun classify(error: String?): Category? {
        if (error.isNullOrBlank()) return null
        val e = error.lowercase(Locale.ROOT)
        val reason = when {
            // Before binary_missing: a launch refused with "Permission denied" also says "cannot run program".
            "permission" in e || "denied" in e -> "permission"
            "not found" in e || "no such file" in e || "cannot run program" in e -> "binary_missing"
            "timeout" in e || "timed out" in e -> "timeout"
            "refused" in e || "unreachable" in e -> "upstream_unreachable"
            else -> "other"
        }
        return Category(STAGE, reason)
    }
}
