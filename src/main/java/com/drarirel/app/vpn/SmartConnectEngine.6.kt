package com.drarirel.app.vpn

import config.ConfigRepository
import config.ConnectionSettings
import config.ProfileStore
import config.ProfileVariant
import config.ReconnectStatsStore
import config.TunnelConfig

import android.content.Context
import android.util.Log

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

import app.vpn.CarrierProvider
import app.vpn.ConnectionState
import app.vpn.NetworkTypeState
import app.vpn.ServerConfig
import app.vpn.TunnelRunner
import app.vpn.TunnelStatsSnapshot
import tunnel.VpnStateHolder

import monitor.ConnectionMonitor

import session.ConnectionSession

class SmartConnectEngine(
    private val connectionSettings: ConnectionSettings,
    val configRepo: ConfigRepository,
    private val checker: ConnectionHealthChecker,
    private val reconnectStats: ReconnectStatsStore,
    private val context: Context,
    private val monitor: ConnectionMonitor,
    private val tunnelConfig: TunnelConfig,
    private val carrierProvider: CarrierProvider,
    private val session: ConnectionSession,
    private val profileStore: ProfileStore? = null,
    private val protocolFactory: () -> Boolean = { false },
    private val altProtocolFactory: () -> Boolean = { true }
) {

    private val _status = MutableStateFlow<Any>(NetworkTypeState)
    val status: StateFlow<Any> = _status.asStateFlow()

    private var activeRunner: TunnelRunner? = null
    @Volatile
    private var connectingRunner: TunnelRunner? = null
    private var activeProfile: ProfileVariant? = null
    @Volatile
    private var activeNetworkType: ServerConfig = ServerConfig.OTHER
    private val rejectedActiveProfiles: MutableSet<String> = mutableSetOf()
    private var activeProtocolName: String? = null
    private var activeServerId: String? = null
    private var activeServerName: String? = null

    suspend fun disconnect() {
        // A runner that is still connecting may also be the active one; distinct() keeps the same
        // instance from being stopped twice.
        val runnersToStop = listOfNotNull(connectingRunner, activeRunner).distinct()
        for (runner in runnersToStop) {
            stopRunner(runner)
        }
        connectingRunner = null
        activeRunner = null
        activeProfile = null
        activeNetworkType = ServerConfig.OTHER
        // Clearing lets a later session reject the same profile again.
        rejectedActiveProfiles.clear()
        activeServerId = null
        activeProtocolName = null
        activeServerName = null
        VpnStateHolder.ensureInitialized()
        VpnStateHolder.publish(ConnectionState.Disconnected)
        _status.value = NetworkTypeState
    }

    fun getActiveProtocolName(): String? = activeProtocolName

    fun getActiveServerId(): String? = activeServerId

    fun getActiveServerName(): String? = activeServerName
    
    // A handoff is needed only when a profile is up, the new transport is not NONE, and it differs
    // from the one last validated.
    fun needsControlledHandoff(networkType: ServerConfig): Boolean =
        activeProfile != null && networkType != ServerConfig.NONE && activeNetworkType != networkType

    fun promoteActiveForNetwork(networkType: ServerConfig) {
        val profile = activeProfile ?: return
        if (networkType == ServerConfig.NONE) return
        configRepo.markValidated(networkType, profile, null)
        // Recording the transport after validation makes needsControlledHandoff return false for
        // it afterwards.
        activeNetworkType = networkType
        Log.i("SmartConnectEngine", "Validated active profile on switched transport=${networkType.name}")
    }

    // Returns null when no runner is active.
    fun readActiveTunnelStats(): TunnelStatsSnapshot? = activeRunner?.readStats()

    fun rejectActiveDeadDataPath(networkType: ServerConfig) {
        val profile = activeProfile ?: return
        val key = "${networkType.name}:${profile.id}"
        // The key pairs transport with profile id, so each pair is reported to markRejected at
        // most once until disconnect clears the set.
        if (!rejectedActiveProfiles.add(key)) return
        configRepo.markRejected(networkType, profile)
    }

    companion object
}
