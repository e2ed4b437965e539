package diag

import android.content.Context
import android.util.Log
import java.io.File
import java.io.IOException

/** Local diagnostics log: one line per event in filesDir/diag.log, trimmed when it grows large. */
class DiagLog(context: Context) {
    private val file = File(context.filesDir, "diag.log")

    @Synchronized
    fun append(line: String) {
        try {
            file.parentFile?.mkdirs()
            // One event per line, whatever the text holds.
            file.appendText(line.replace('\n', ' ').replace('\r', ' ') + "\n", Charsets.UTF_8)
            if (file.length() > MAX_BYTES) {
                val kept = file.readLines(Charsets.UTF_8).takeLast(KEEP_LINES)
                file.writeText(kept.joinToString("\n", postfix = "\n"), Charsets.UTF_8)
            }
        } catch (e: IOException) {
            Log.w(TAG, "diag.log write failed: ${e.message}")
        }
    }

    private companion object {
        const val TAG = "DiagLog"
        const val MAX_BYTES = 256L * 1024L
        const val KEEP_LINES = 500
    }
}
