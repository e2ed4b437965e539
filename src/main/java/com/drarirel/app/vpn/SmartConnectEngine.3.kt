package com.drarirel.app.vpn

import android.os.SystemClock
import android.util.Log
import catalog.ProfileCandidate
import catalog.ProfileSource
import catalog.ServerTransport
import catalog.VpnConfigRepository
import core.AminyxMode
import core.ConnectStatus
import core.NetworkType
import core.TransportRunner
import core.VpnProfile
import core.VpnState
import core.canonicalProtocol
import java.util.Locale
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.MutableStateFlow
import util.isAminyxTransport
import util.isTuicTransport
import util.matchingServers

/**
 * Runs one connect attempt through phases in a fixed order: exact pick, Aminyx modes, forced
 * transport, cached route, one-time legacy profile, catalog routes, then emergencyThenFail. It
 * stops at the first profile tryProfile accepts.
 */
class SmartConnectEngine(
    val configRepo: VpnConfigRepository,
    private val aminyxEnabled: () -> Boolean,
    private val aminyxExplicit: () -> Boolean,
    private val runners: Map<String, TransportRunner>,
    /** Текущий прогресс для UI. */
    private val _status: MutableStateFlow<ConnectStatus>,
) {
    companion object {
        private const val TAG = "SmartConnectEngine"
    }

    @Volatile private var aminyxPreferredAttempt: Boolean = false

    /** Провал этого подключения был упором в paywall. */
    @Volatile private var paywallBlocked: Boolean = false

    suspend fun connectLocked(
        network: NetworkType,
        pick: String?,
        transport: String?,
        exact: Boolean,
    ): Boolean {
        // Ref holders let tryProfile, the Aminyx lambdas and emergencyThenFail update the same
        // clock, attempt count and seen-flags across every phase.
        val startedAt = Ref.LongRef()
        startedAt.element = SystemClock.elapsedRealtime()
        val triedProfiles = LinkedHashSet<String>()
        val attempts = Ref.IntRef()
        val handshakeSeen = Ref.BooleanRef()
        val trafficSeen = Ref.BooleanRef()
        val afterAminyx = Ref.BooleanRef()
        val allowEmergency = Ref.BooleanRef()
        allowEmergency.element = true
        // Reset on each call so a paywall from an earlier call can't end this one. It is read only
        // after a fetch has returned no profile.
        paywallBlocked = false
        val manual = pick != null
        Log.i(TAG, "CONNECT mode=" + (if (manual) "manual:$pick" else "auto") + " network=" + network.name)

        // Exact mode tries one server with one transport and never falls back. Every outcome other
        // than success ends in Failed.
        if (exact) {
            val server = if (pick != null) matchingServers(pick, availableServers()).firstOrNull() else null
            if (server != null && transport != null) {
                Log.i(TAG, "EXACT server=${server.id} transport=$transport")
                // Set before the first tryProfile call, so no attempt in exact mode runs with
                // emergency allowed.
                allowEmergency.element = false
                if (runners[canonicalProtocol(transport)] != null) {
                    val profile = fetchProfile(server, transport)
                    if (profile == null && paywallBlocked) {
                        return failPaywall(network)
                    }
                    if (profile != null) {
                        for (variant in profileVariants(profile, network)) {
                            if (tryProfile(startedAt, attempts, handshakeSeen, allowEmergency, triedProfiles,
                                    exact, network, trafficSeen, variant)) {
                                return true
                            }
                        }
                    }
                } else {
                    Log.w(TAG, "EXACT: no runner for $transport in this build")
                }
                DrariRelService.setState(VpnState.Failed)
                _status.value = ConnectStatus.Failed(
                    server.name + ": " + transport + " \u043d\u0435 \u043f\u043e\u0434\u043a\u043b\u044e\u0447\u0438\u043b\u0441\u044f"
                )
                return false
            }
            // Reached when pick is null, pick matches no server, or transport is null.
            Log.w(TAG, "EXACT refused: server=$pick transport=$transport not in the catalog")
            DrariRelService.setState(VpnState.Failed)
            _status.value = ConnectStatus.Failed(
                "\u041d\u0435\u0442 \u0442\u0430\u043a\u043e\u0439 \u0441\u0442\u0440\u043e\u043a\u0438 \u0438\u043b\u0438 \u0442\u0440\u0430\u043d\u0441\u043f\u043e\u0440\u0442\u0430"
            )
            return false
        }

        val aminyxOn = aminyxEnabled()
        val aminyxExplicitOn = aminyxExplicit()
        val forcedAminyx = transport != null && canonicalProtocol(transport) == "aminyx"
        // Explicit Aminyx gives STRICT even for a manual pick. Otherwise only auto connects get
        // PREFERRED. A manual pick with non-explicit Aminyx stays OFF.
        var mode = AminyxMode.OFF
        if (aminyxOn) {
            if (aminyxExplicitOn) {
                mode = AminyxMode.STRICT
            } else if (!manual) {
                mode = AminyxMode.PREFERRED
            }
        }

        if (mode == AminyxMode.PREFERRED) {
            // True only while the preferred pass runs. The finally clears it even on exception or
            // cancellation.
            aminyxPreferredAttempt = true
            val connected = try {
                connectAminyxOnly(network, { candidate ->
                    tryProfile(startedAt, attempts, handshakeSeen, allowEmergency, triedProfiles,
                        exact, network, trafficSeen, candidate)
                }, true)
            } finally {
                aminyxPreferredAttempt = false
            }
            if (connected) {
                return true
            }
            if (paywallBlocked) {
                return failPaywall(network)
            }
            Log.w(TAG, "AMINYX_DEFAULT: no Aminyx server verified; continuing with the ordinary protocols")
            // The ordinary phases get a fresh 6-attempt budget and clock. triedProfiles and the
            // seen-flags carry over from the Aminyx pass.
            afterAminyx.element = true
            attempts.element = 0
            startedAt.element = SystemClock.elapsedRealtime()
        }

        if (mode == AminyxMode.PICKED) {
            allowEmergency.element = false
            val connected = connectAminyxOnly(network, { candidate ->
                tryProfile(startedAt, attempts, handshakeSeen, allowEmergency, triedProfiles,
                    exact, network, trafficSeen, candidate)
            }, serverId = pick)
            if (connected) {
                return true
            }
            if (paywallBlocked) {
                return failPaywall(network)
            }
            Log.w(TAG, "AMINYX_PICKED: $pick did not connect over Aminyx")
            DrariRelService.setState(VpnState.Failed)
            _status.value = ConnectStatus.Failed(
                "\u0421\u0435\u0440\u0432\u0435\u0440 \u043d\u0435 \u043e\u0442\u0432\u0435\u0442\u0438\u043b. \u0412\u044b\u0431\u0435\u0440\u0438\u0442\u0435 \u0434\u0440\u0443\u0433\u043e\u0439 \u0441\u0435\u0440\u0432\u0435\u0440 \u0438\u043b\u0438 \u00ab\u0410\u0432\u0442\u043e\u00bb"
            )
            return false
        }

        // STRICT never falls back to other protocols, and it records AMINYX_MODE as lastFailure.
        if (mode == AminyxMode.STRICT) {
            allowEmergency.element = false
            val connected = connectAminyxOnly(network, { candidate ->
                tryProfile(startedAt, attempts, handshakeSeen, allowEmergency, triedProfiles,
                    exact, network, trafficSeen, candidate)
            })
            if (connected) {
                return true
            }
            if (paywallBlocked) {
                return failPaywall(network)
            }
            Log.w(TAG, "AMINYX_MODE: no Aminyx server verified; staying disconnected")
            DrariRelService.setState(VpnState.Failed)
            val debugInfo = DrariRelService._debugInfo
            debugInfo.value = debugInfo.value.let { it.copy(lastFailure = "AMINYX_MODE") }
            _status.value = ConnectStatus.Failed(
                "Aminyx (\u0431\u0435\u0442\u0430): \u043d\u0438 \u043e\u0434\u0438\u043d \u0441\u0435\u0440\u0432\u0435\u0440 \u043d\u0435 \u043e\u0442\u0432\u0435\u0442\u0438\u043b. \u0412\u044b\u043a\u043b\u044e\u0447\u0438\u0442\u0435 \u0431\u0435\u0442\u0443, \u0447\u0442\u043e\u0431\u044b \u043f\u043e\u0434\u043a\u043b\u044e\u0447\u0438\u0442\u044c\u0441\u044f \u043e\u0431\u044b\u0447\u043d\u044b\u043c \u0441\u043f\u043e\u0441\u043e\u0431\u043e\u043c"
            )
            return false
        }

        if (transport != null && pick != null) {
            val server = matchingServers(pick, availableServers()).firstOrNull()
            if (server != null) {
                // The forced transport first, then the server's own order.
                val order = (listOf(transport) + server.transportOrder.ifEmpty { server.transports }).distinct()
                Log.i(TAG, "FORCED transport=$transport server=${server.id} order=$order")
                for (forcedTransport in order) {
                    // One cap of 6 attempts is shared by all phases. It is checked before each
                    // fetch and after each variant.
                    if (attempts.element >= 6) break
                    if (!server.transports.contains(forcedTransport) ||
                        !protocolAllowed(forcedTransport) ||
                        runners[canonicalProtocol(forcedTransport)] == null
                    ) {
                        continue
                    }
                    val profile = fetchProfile(server, forcedTransport)
                    if (profile == null) {
                        // The first paywall ends the loop, and it is reported through failPaywall
                        // instead of the emergency path.
                        if (paywallBlocked) break
                        continue
                    }
                    for (variant in profileVariants(profile, network)) {
                        if (tryProfile(startedAt, attempts, handshakeSeen, allowEmergency, triedProfiles,
                                exact, network, trafficSeen, variant)) {
                            return true
                        }
                        if (attempts.element >= 6) break
                    }
                }
                if (paywallBlocked) {
                    return failPaywall(network)
                }
                return emergencyThenFail(
                    attempts, network, trafficSeen, handshakeSeen, startedAt, allowEmergency, triedProfiles, exact,
                    "manual_forced_transports_failed:$pick",
                    "\u0421\u0435\u0440\u0432\u0435\u0440 \u043d\u0435\u0434\u043e\u0441\u0442\u0443\u043f\u0435\u043d",
                    "Picked $pick: all transports failed on ${network.name}",
                    "all server transports failed",
                )
            }
            // manual stays true here, so the cached check and the route list below still follow
            // pick.
            Log.w(TAG, "FORCED pick=$pick not in online registry \u2014 continuing as auto")
        }

        // Cached routes on Wi-Fi and cellular must stay on the preferred ingress.
        val restrictIngress = network == NetworkType.CELLULAR || network == NetworkType.WIFI
        val cached = configRepo.cachedProfile(network)
        if (cached != null) {
            // For a manual pick, the cached route is used only if its id matches pick, ignoring
            // case.
            if (manual && !cached.profile.id.equals(pick, ignoreCase = true)) {
                Log.i(TAG, "PHASE_CACHED skip: manual pick=$pick != cached server=${cached.profile.id}")
            } else {
                var skipAfterAminyx = false
                if (afterAminyx.element) {
                    val canonical = protocolName(cached.profile.protocol)
                    val variantName = cached.variant
                    // After the Aminyx pass, only a cached VLESS TCP_REALITY or TUIC route is
                    // retried.
                    if ((canonical != "vless" || variantName != "TCP_REALITY") && canonical != "tuic") {
                        Log.i(TAG, "PHASE_CACHED skip after Aminyx: ${cached.variant} is not Reality TCP/TUIC")
                        skipAfterAminyx = true
                    }
                }
                if (!skipAfterAminyx) {
                    // A cached route off the preferred ingress is removed instead of tried, so
                    // later connects won't offer it.
                    if (!restrictIngress || configRepo.isOnPreferredIngress(network, cached)) {
                        Log.i(TAG, "PHASE_CACHED try ${network.name} profile=${cached.id} protocol=" +
                            protocolName(cached.profile.protocol))
                        if (tryProfile(startedAt, attempts, handshakeSeen, allowEmergency, triedProfiles,
                                exact, network, trafficSeen, cached, true)) {
                            return true
                        }
                    } else {
                        Log.w(TAG, "PHASE_CACHED skip stale (off-ingress) ${network.name} profile=${cached.id}")
                        val protocolKey = VpnConfigRepository.protocolKey(cached.profile.protocol)
                        configRepo.removeCached(network, cached.id, protocolKey)
                        Log.w("VpnConfigRepository",
                            "Removed stale ${network.name} cached route outside preferred ingress")
                    }
                }
            }
        }

        // Legacy migration runs only for auto connects that did not pass through Aminyx first.
        if (!manual && !afterAminyx.element) {
            // A saved legacy profile is claimed once, then never offered again.
            val legacyFile = configRepo.profileFile("amneziawg")
            var legacy: ProfileCandidate? = null
            if (legacyFile.isFile && legacyFile.length() != 0L) {
                val prefs = configRepo.prefsStore.prefs
                if (!prefs.getBoolean("legacy_profile_handled", false)) {
                    // The flag is written before reading and validating. An invalid or off-ingress
                    // file is still marked handled and is never tried again.
                    prefs.edit().putBoolean("legacy_profile_handled", true).apply()
                    try {
                        val config = legacyFile.readText(Charsets.UTF_8)
                        val storedProtocol = configRepo.storedProtocol("amneziawg")
                        VpnConfigRepository.validateConfig(config, storedProtocol)
                        val candidate = VpnConfigRepository.toCandidate(
                            VpnProfile("legacy-active", "Saved AmneziaWG", config,
                                VpnConfigRepository.parseProtocol(storedProtocol), emptyList()),
                            ProfileSource.LocalFallback,
                        )
                        Log.i("VpnConfigRepository",
                            "Claimed legacy active profile for one validated migration id=" + candidate.id)
                        legacy = candidate
                    } catch (e: Exception) {
                        Log.w("VpnConfigRepository", "Ignoring invalid legacy active profile: " + e.message)
                    }
                }
            }
            if (legacy != null) {
                if (restrictIngress && !configRepo.isOnPreferredIngress(network, legacy)) {
                    Log.w(TAG, "PHASE_LEGACY skip stale (off-ingress) ${network.name}")
                } else {
                    Log.i(TAG, "PHASE_LEGACY try one legacy profile=${legacy.id} protocol=" +
                        protocolName(legacy.profile.protocol))
                    if (tryProfile(startedAt, attempts, handshakeSeen, allowEmergency, triedProfiles,
                            exact, network, trafficSeen, legacy)) {
                        return true
                    }
                }
            }
        }

        val catalogServers = availableServers()
        val servers = if (manual) {
            // manual implies pick is non-null.
            matchingServers(pick!!, catalogServers)
        } else {
            selectAutoServers(network)
        }
        if (manual && servers.isEmpty()) {
            Log.w(TAG, "PHASE_NETWORK manual pick=$pick not in online registry")
        }
        val cellular = network == NetworkType.CELLULAR
        // Routes come only from transportOrder, with Aminyx excluded. Entries missing from
        // transports are dropped in the loop below.
        var routes: List<ServerTransport> = servers.flatMap { server ->
            server.transportOrder.filterNot { isAminyxTransport(it) }.map { ServerTransport(server, it) }
        }
        if (cellular) {
            // Stable sort by position in each server's own order. Example: A[x,y], B[x,y] becomes
            // A/x, B/x, A/y, B/y, so every server's first transport is tried before any second
            // one.
            routes = routes.sortedWith(compareBy { it.server.transportOrder.indexOf(it.transport) })
        }
        if (afterAminyx.element) {
            // Up to 2 Reality TCP routes, then up to 2 TUIC routes, go first. The rest keep their
            // earlier order. Example: R1,T1,R2,R3,T2,T3 becomes R1,R2,T1,T2,R3,T3.
            val reality = routes.filter {
                it.transport.trim().lowercase(Locale.ROOT) == "xray_reality_tcp"
            }.take(2)
            val tuic = routes.filter { isTuicTransport(it.transport) }
            val head = reality + tuic.take(2)
            routes = head + routes.filter { it !in head }
        }
        if (afterAminyx.element) {
            Log.i(TAG, "PHASE_NETWORK after Aminyx: Reality TCP, then TUIC, then the rest")
        }
        Log.i(TAG, "PHASE_NETWORK try=" + routes.map { it.server.id + "/" + it.transport })

        var lastServerId: String? = null
        for (route in routes) {
            if (attempts.element >= 6) break
            val server = route.server
            val routeTransport = route.transport
            if (!server.transports.contains(routeTransport) || !protocolAllowed(routeTransport)) continue
            val canonical = canonicalProtocol(routeTransport)
            if (runners[canonical] == null) {
                Log.w(TAG, "No runner for protocol=$routeTransport (canonical=$canonical); skipping")
                continue
            }
            // The status changes only when the server changes. The first server keeps the status
            // that was already set.
            if (lastServerId != null && lastServerId != server.id) {
                _status.value = ConnectStatus.Trying(server.name)
            }
            lastServerId = server.id
            val profile = fetchProfile(server, routeTransport)
            if (profile == null) {
                if (paywallBlocked) break
                continue
            }
            for (variant in profileVariants(profile, network)) {
                if (tryProfile(startedAt, attempts, handshakeSeen, allowEmergency, triedProfiles,
                        exact, network, trafficSeen, variant)) {
                    return true
                }
                if (attempts.element >= 6) break
            }
        }
        if (paywallBlocked) {
            return failPaywall(network)
        }
        // The reason string tells a manual pick apart from auto mode when every route fails.
        val reason = if (manual) "manual_network_path_failed:$pick" else "all_network_paths_failed"
        return emergencyThenFail(
            attempts, network, trafficSeen, handshakeSeen, startedAt, allowEmergency, triedProfiles, exact,
            reason,
            "\u0412\u0441\u0435 \u0441\u0435\u0440\u0432\u0435\u0440\u044b \u043d\u0435\u0434\u043e\u0441\u0442\u0443\u043f\u043d\u044b",
            "All validated routes failed on ${network.name}",
            "all failed",
        )
    }
}
