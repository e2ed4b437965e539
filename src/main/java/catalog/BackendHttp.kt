/*
 * Thin HTTP client for the backend. Both get and post go through call, which opens one connection
 * per request on Dispatchers.IO and sends JSON when it is given. It returns the status and body
 * without judging the status, so each caller decides which codes count as success. The connection
 * is disconnected whether reading succeeds or throws.
 */
package catalog

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Plain JSON-over-HTTP calls to the backend, run on Dispatchers.IO. */
internal object BackendHttp {
    class Response(val code: Int, val body: String)

    private const val CONNECT_TIMEOUT_MS = 5_000
    private const val READ_TIMEOUT_MS = 10_000

    /** Base URL of the backend; an empty setting means there is no backend to ask. */
    fun base(url: String): String {
        // Trailing slashes are dropped so callers can append paths that start with a slash.
        val base = url.trim().trimEnd('/')
        if (base.isEmpty()) throw IOException("backend url not set")
        return base
    }

    suspend fun get(url: String): Response = call("GET", url, null)

    suspend fun post(url: String, json: String): Response = call("POST", url, json)

    private suspend fun call(method: String, url: String, json: String?): Response = withContext(Dispatchers.IO) {
        val conn = URL(url).openConnection() as HttpURLConnection
        try {
            conn.requestMethod = method
            conn.connectTimeout = CONNECT_TIMEOUT_MS
            conn.readTimeout = READ_TIMEOUT_MS
            conn.useCaches = false
            conn.setRequestProperty("Accept", "application/json")
            if (json != null) {
                val bytes = json.toByteArray(Charsets.UTF_8)
                conn.doOutput = true
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                // Fixes Content-Length to the UTF-8 byte count, which can differ from the
                // character count.
                conn.setFixedLengthStreamingMode(bytes.size)
                conn.outputStream.use { it.write(bytes) }
            }
            val code = conn.responseCode
            // HttpURLConnection throws from inputStream on error codes, so those bodies are read
            // from errorStream instead.
            val stream = if (code >= 400) conn.errorStream else conn.inputStream
            // errorStream can be null, and then the body is empty.
            val body = stream?.use { it.readBytes().toString(Charsets.UTF_8) }.orEmpty()
            Response(code, body)
        } finally {
            conn.disconnect()
        }
    }
}
