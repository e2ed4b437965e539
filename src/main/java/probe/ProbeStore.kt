/*
 * Keeps a short JSON history of probe records in private preferences, one per network type and
 * server. record merges a new record into the stored list and keeps the newest MAX_RECORDS.
 * probesFor reads the list back, skipping entries it cannot parse. Both methods are synchronized
 * on the store, so two records from one instance don't lose each other's writes.
 */
package probe

import android.content.Context
import app.vpn.NetworkType
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/** Recent probe records per network type and server, newest first, kept in preferences. */
class ProbeStore(context: Context) {
    private val prefs = context.getSharedPreferences("drarirel_probes", Context.MODE_PRIVATE)

    @Synchronized
    fun probesFor(network: NetworkType, serverId: String): List<ProbeRecord> {
        val raw = prefs.getString(key(network, serverId), null) ?: return emptyList()
        return try {
            val array = JSONArray(raw)
            (0 until array.length()).mapNotNull { i -> array.optJSONObject(i)?.let { fromJson(it) } }
        } catch (e: JSONException) {
            // Stored text that is not a JSON array reads as no history, and the next record then
            // overwrites it.
            emptyList()
        }
    }

    @Synchronized
    fun record(network: NetworkType, record: ProbeRecord) {
        // With five stored records the new one makes six. Sorting by checkedAtMs and taking five
        // drops the oldest, which can be the new record if its stamp is older than all the others.
        val list = (listOf(record) + probesFor(network, record.serverId))
            .sortedByDescending { it.checkedAtMs }
            .take(MAX_RECORDS)
        val array = JSONArray()
        list.forEach { array.put(toJson(it)) }
        prefs.edit().putString(key(network, record.serverId), array.toString()).apply()
    }

    private fun key(network: NetworkType, serverId: String) = "probes_${network.name}_$serverId"

    private fun toJson(r: ProbeRecord): JSONObject = JSONObject()
        .put("serverId", r.serverId)
        .put("transport", r.transport)
        .put("status", r.status.name)
        .put("latencyMs", r.latencyMs ?: JSONObject.NULL)
        .put("checkedAtMs", r.checkedAtMs)

    /**
     * A missing field or unknown status drops this one record instead of the whole list.
     */
    private fun fromJson(o: JSONObject): ProbeRecord? = try {
        ProbeRecord(
            o.getString("serverId"),
            o.optString("transport"),
            ProbeStatus.valueOf(o.getString("status")),
            if (o.isNull("latencyMs")) null else o.getInt("latencyMs"),
            o.getLong("checkedAtMs"),
        )
    } catch (e: Exception) {
        null
    }

    private companion object {
        const val MAX_RECORDS = 5
    }
}
