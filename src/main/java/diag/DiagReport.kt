/*
 * Holds the diagnostics of one connect attempt, and toJson turns them into the snake_case object
 * sent to the backend.
 */
package diag

import org.json.JSONObject

/** What one connect attempt reports to the backend. */
data class DiagReport(
    val reportId: String,
    val deviceModel: String,
    val osVersion: String,
    val failureCategory: String?,
    val timeoutCategory: String?,
    val probeDetail: String?,
    val probeElapsedMs: Long?,
    val totalMs: Long?,
    val host: String?,
    val port: Int?,
    val appVersion: String,
    val appBuild: Int,
    val networkType: String,
    val isp: String?,
    val result: String,
    val mtu: Int?,
    val runnerStartMs: Long?,
    val healthCheckMs: Long?,
    val httpCode: Int?,
    val bytesSent: Long?,
    val bytesReceived: Long?,
    val transport: String,
    val emergency: Boolean,
    val engineError: String?,
) {
    /**
     * Every field is put, even the nullable ones. org.json's put removes the key when the value is
     * null, so an unknown optional field is missing from the object rather than written as JSON
     * null. The receiver must read a missing key as unknown.
     */
    fun toJson(): JSONObject = JSONObject()
        .put("report_id", reportId).put("device_model", deviceModel).put("os_version", osVersion)
        .put("failure_category", failureCategory).put("timeout_category", timeoutCategory)
        .put("probe_detail", probeDetail).put("probe_elapsed_ms", probeElapsedMs).put("total_ms", totalMs)
        .put("host", host).put("port", port).put("app_version", appVersion).put("app_build", appBuild)
        .put("network_type", networkType).put("isp", isp).put("result", result).put("mtu", mtu)
        .put("runner_start_ms", runnerStartMs).put("health_check_ms", healthCheckMs).put("http_code", httpCode)
        .put("bytes_sent", bytesSent).put("bytes_received", bytesReceived).put("transport", transport)
        .put("emergency", emergency).put("engine_error", engineError)
}
