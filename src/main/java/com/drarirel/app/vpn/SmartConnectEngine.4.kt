package com.drarirel.app.vpn

import B4.ConnectionProtocolFactory
import E4.ScoreMath
import J3.BanSchedule
import J3.ConfigRepository
import J3.ProbeCandidate
import J3.ProbeRequest
import J3.ProfileSource
import J3.ProfileVariant
import J3.ReconnectStatsStore
import J3.TransportFilter
import M3.EndpointProfile
import Q3.DiagReport
import android.util.Log
import f5.BucketKeys
import app.vpn.CarrierProvider
import app.vpn.ConnectResult
import app.vpn.EmergencyOrder
import app.vpn.ProtocolNames
import app.vpn.ServerConfig
import app.vpn.ServerUrlRewriter
import app.vpn.VpnProtocol
import j4.ProbeTarget
import j4.ProbeTransports
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONArray

class SmartConnectEngine(
    val configRepo: ConfigRepository,
    private val smartStore: ReconnectStatsStore,
    private val carrierProvider: CarrierProvider,
    private val aminyxEnabled: ConnectionProtocolFactory<Boolean>,
    private val aminyxExplicit: ConnectionProtocolFactory<Boolean>,
    // Scope used for fire-and-forget reporting jobs.
    private val reportingScope: CoroutineScope
) {

    /**
     * This is read on the failure-reporting path without a lock.
     */
    @Volatile
    private var aminyxPreferredAttempt = false

    companion object

    // Keeps only the first and last four characters of the first UUID found in [s].
    private fun maskedUuid(s: String): String {
        val m = Regex(
            "[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}"
        ).find(s) ?: return "-"
        val full = m.value
        // For example, a UUID starting "1234" and ending "cdef" becomes "1234…cdef". Text without
        // a UUID gives "-".
        return "${full.substring(0, 4)}\u2026${full.substring(full.length - 4)}"
    }

    /**
     * Cellular-only emergency ordering for enumerated candidates.
     */
    private fun orderEmergencyCandidates(
        candidates: List<ProbeCandidate>,
        serverConfig: ServerConfig,
        emergency: Boolean
    ): List<ProbeCandidate> {
        var ordered = candidates
        // Outside a cellular emergency, the candidates come back in their given order.
        if (serverConfig == ServerConfig.CELLULAR && emergency) {
            Log.w("SmartConnectEngine", "EMERGENCY_ORDER cellular VLESS failed; order=XHTTP > AmneziaWG > embedded Reality")
            ordered = ordered.sortedWith(EmergencyOrder())
        }
        return ordered
    }

    private fun orderedVariants(variants: List<ProfileVariant>, serverConfig: ServerConfig): List<ProfileVariant> {
        // For a duplicated id, the first occurrence is kept, so the base profile wins.
        val unique = variants.distinctBy { it.id }
        val preferred = smartStore.snapshotFor(serverConfig)?.preferredId
        val baseIds = unique.map { it.id }
        // The stored preferred id goes first only if it is among these variants. Ordering happens
        // before the cut to five, so the preferred variant is never dropped.
        val ids = if (preferred != null && preferred in baseIds) {
            listOf(preferred) + baseIds.filter { it != preferred }
        } else baseIds
        val ordered = ids.mapNotNull { id -> unique.firstOrNull { it.id == id } }
        // At most five variants are tried.
        return ordered.take(5)
    }

    private fun probeTargetFor(request: ProbeRequest, serverConfig: ServerConfig): ProbeTarget? {
        val rawTransports = request.transports
        // On cellular, transports are reordered by TransportFilter(3) before the pick. Otherwise
        // the request's order decides.
        val transports = if (serverConfig == ServerConfig.CELLULAR) {
            rawTransports.sortedWith(TransportFilter(3))
        } else {
            rawTransports
        }

        // Pick the first transport the probe supports; none means no probe target.
        val host = transports.firstOrNull { it in ProbeTransports.supported } ?: return null
        // The profile keeps the full transport list even though only host is probed.
        val profile = EndpointProfile(
            request.profileId,
            request.label,
            request.address,
            host,
            request.flag,
            "",
            null,
            null,
            request.transports
        )
        return ProbeTarget(profile, host)
    }

    private fun profileVariants(x: ProfileVariant, serverConfig: ServerConfig): List<ProfileVariant> {
        // Non-numeric entries are dropped, so "443, x,8443" gives [443, 8443].
        val ports = x.profile.options["port_options"]
            ?.split(",")
            ?.mapNotNull { it.trim().toIntOrNull() }
            .orEmpty()

        val list = mutableListOf(x) // Include base profile

        // VLESS returns early and never gets endpoint-port or MTU variants.
        if (x.profile.protocol == VpnProtocol.VLESS) {
            val mapping = x.profile.options["route_options"]
            val configText = x.profile.configText

            val portors: List<String> = if (!mapping.isNullOrBlank()) {
                val array = try {
                    JSONArray(mapping)
                } catch (se: Exception) {
                    null
                }
                if (array != null) {
                    val extracted = ArrayList<String>()
                    for (i in 0 until array.length()) {
                        val item = array.optJSONObject(i)
                        if (item != null) {
                            val port = item.optInt("port", 0)
                            // Entries with a missing, zero or negative port, or with the profile's
                            // current port, are skipped.
                            if (port > 0 && (x.port == null || port != x.port)) {
                                val sniStr = item.optString("sni").takeIf { !it.isBlank() }
                                val serviceNameStr = item.optString("service_name").takeIf { !it.isBlank() }
                                val pathStr = item.optString("path").takeIf { !it.isBlank() }
                                val mutated = ServerUrlRewriter.rewrite(
                                    configText, port, sniStr, serviceNameStr, pathStr
                                )
                                // Rewrites that leave the config unchanged add nothing. The
                                // distinct() below drops repeated results.
                                if (mutated != configText) {
                                    extracted.add(mutated)
                                }
                            }
                        }
                    }
                    extracted.distinct()
                } else {
                    emptyList()
                }
            } else {
                emptyList()
            }

            val finalPortors: List<String> = if (portors.isNotEmpty()) {
                portors
            } else {
                // Fallback to plain port variants if no usable route mapping is present
                ports.distinct().filter { it != x.port }.map { port ->
                    ServerUrlRewriter.rewrite(configText, port, null, null, null)
                }.filter { it != configText }
            }

            for (newConfig in finalPortors) {
                val modified = x.profile.copy(configText = newConfig)
                list.add(configRepo.toVariant(modified, x.source))
            }
            return orderedVariants(list, serverConfig)
        }

        // Endpoint host:port variants
        val endpointVariants = ports.filter { it != x.port }.map { port ->
            x.profile.copy(configText = rewriteEndpointPort(x.profile.configText, port))
        }
        for (modified in endpointVariants) {
            list.add(configRepo.toVariant(modified, x.source))
        }
        // MTU variants
        val mtus = x.profile.options["mtu_options"]
            ?.split(",")
            ?.mapNotNull { it.trim().toIntOrNull() }
            .orEmpty()
        val mtuVariants = mtus.filter { it != x.mtu }.map { mtu ->
            x.profile.copy(configText = rewriteMtu(x.profile.configText, mtu))
        }
        for (modified in mtuVariants) {
            list.add(configRepo.toVariant(modified, x.source))
        }
        return orderedVariants(list, serverConfig)
    }

    private fun protocolAllowed(rawProtocol: String): Boolean {
        val explicitAllowed = aminyxEnabled.get() && aminyxExplicit.get()
        // Aminyx needs both flags true. Every other protocol is always allowed.
        return ProtocolNames.normalize(rawProtocol) != "aminyx" || explicitAllowed
    }

    fun protocolName(protocol: VpnProtocol): String = when (protocol) {
        VpnProtocol.WireGuard -> "wireguard"
        VpnProtocol.AmneziaWG -> "amneziawg"
        VpnProtocol.VLESS -> "vless"
        VpnProtocol.Hysteria2 -> "hysteria2"
        VpnProtocol.TUIC -> "tuic"
        VpnProtocol.Aminyx -> "aminyx"
    }

    private fun protocolNameToVpnProtocol(name: String): VpnProtocol = when (ProtocolNames.normalize(name)) {
        "vless" -> VpnProtocol.VLESS
        "amneziawg" -> VpnProtocol.AmneziaWG
        "hysteria2" -> VpnProtocol.Hysteria2
        "tuic" -> VpnProtocol.TUIC
        "aminyx" -> VpnProtocol.Aminyx
        else -> VpnProtocol.WireGuard
    }

    /**
     * Non-blocking reporting on [reportingScope].
     */
    private fun recordAttempt(
        variant: ProfileVariant,
        result: ConnectResult,
        report: DiagReport?
    ) {
        // The launch returns at once, so submitting never delays the caller.
        reportingScope.launch { submitAttempt(variant, result, report) }
    }

    private fun recordConfigFetchFailure(
        endpointId: String,
        region: String,
        error: Exception,
        durationMs: Long
    ) {
        reportingScope.launch { submitConfigFetchFailure(endpointId, region, error, durationMs) }
    }

    /**
     * Failure handling for network-sourced variants: stamps the failure, reports it,
     * records a health penalty and bans the server for the bucket when it keeps failing.
     */
    private fun reportFailureIfRemote(
        variant: ProfileVariant,
        result: ConnectResult,
        serverConfig: ServerConfig,
        report: DiagReport? = null
    ) {
        // Variants from other sources get no stamp, report, health record or ban.
        if (variant.source != ProfileSource.Network) return
        val profile = variant.profile
        val serverId = profile.id
        val protocol = protocolName(profile.protocol)
        // Failure stamp for this server and protocol, kept for 30 minutes.
        smartStore.stamp(1_800_000L, "fail_${serverId}_$protocol")
        reportingScope.launch { submitFailure(variant, result, report) }
        // A failed preferred Aminyx attempt is still stamped and reported, but returns here so it
        // never lowers health or leads to a ban.
        if (aminyxPreferredAttempt && protocolName(variant.profile.protocol) == "aminyx") return

        val carrier = carrierProvider.currentCarrier()
        val bucket = BucketKeys.bucketFor(serverConfig, carrier)
        // The score depends on the ConnectResult ordinal, so adding or reordering constants
        // changes these scores. Any ordinal above 5 throws.
        val score = when (result.ordinal) {
            0 -> 100
            1 -> 0
            2, 3 -> 10
            4, 5 -> 20
            else -> throw NoWhenBranchMatchedException()
        }
        smartStore.recordHealth(bucket, serverId, false, null, score, variant.label, carrier)
        val stats = smartStore.statsFor(bucket, serverId, null, 0)
        val health = ScoreMath.mean(stats.samples)
        val consecutiveFailures = smartStore.prefs.getInt(
            ReconnectStatsStore.keyPrefix(bucket, serverId) + "consecutive_failures", 0
        )
        val successRate = stats.successRate
        // A ban needs only one of three triggers: three consecutive failures, a known success rate
        // below 50, or mean health below 20. A null success rate never triggers on its own.
        if (consecutiveFailures >= 3 || successRate != null && successRate < 50.0 || health < 20.0) {
            val now = System.currentTimeMillis()
            val prefix = ReconnectStatsStore.keyPrefix(bucket, serverId)
            val prefs = smartStore.prefs
            val banCount = prefs.getInt(prefix + "ban_count", 0)
            val lastBanMs = prefs.getLong(prefix + "last_ban_ms", 0L)
            // Repeated bans within a day escalate along the ban schedule.
            val newBanCount = if (lastBanMs > 0L && now - lastBanMs < 86_400_000L) banCount + 1 else 1
            val schedule = BanSchedule.minutes
            // The schedule index is clamped, so the first ban uses the first entry and any ban
            // past the schedule's length keeps using the last one. For example, newBanCount 3
            // reads schedule[2], and that entry's minutes are multiplied by 60,000 to get
            // milliseconds.
            val banMs = schedule[(newBanCount - 1).coerceIn(0, schedule.size - 1)].toLong() * 60_000L
            // All three ban keys are written in one edit. apply() persists them asynchronously.
            prefs.edit()
                .putLong(prefix + "banned_until_ms", now + banMs)
                .putInt(prefix + "ban_count", newBanCount)
                .putLong(prefix + "last_ban_ms", now)
                .apply()
            Log.w("SmartConnectEngine", "SMART_BAN bucket=$bucket server=$serverId for=${banMs / 60000}min")
        }
    }

    private fun reportSuccess(variant: ProfileVariant, elapsedMs: Int, report: DiagReport? = null) {
        reportingScope.launch { submitSuccess(variant, elapsedMs, report) }
    }

    private fun rewriteEndpointPort(config: String, newPort: Int): String {
        return config.lineSequence().joinToString("\n") { line ->
            if (line.substringBefore('=').trim().equals("Endpoint", ignoreCase = true)) {
                val value = line.substringAfter('=', "").trim()
                "Endpoint = ${value.substringBeforeLast(':')}:$newPort"
            } else {
                line
            }
        }
    }

    private fun rewriteMtu(config: String, newMtu: Int): String {
        val lines = config.lines().toMutableList()
        // Only the first MTU line is replaced. Without one, the line is inserted right after
        // [Interface]. With neither, the text is returned unchanged.
        val mtuIdx = lines.indexOfFirst { it.substringBefore('=').trim().equals("MTU", ignoreCase = true) }
        if (mtuIdx >= 0) {
            lines[mtuIdx] = "MTU = $newMtu"
        } else {
            val insertIdx = lines.indexOfFirst { it.trim().equals("[Interface]", ignoreCase = true) }.takeIf { it >= 0 }
            if (insertIdx != null) {
                lines.add(insertIdx + 1, "MTU = $newMtu")
            }
        }
        return lines.joinToString("\n")
    }

}
