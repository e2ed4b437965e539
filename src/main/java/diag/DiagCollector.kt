package diag

import android.content.Context
import android.os.Build
import app.vpn.CarrierProvider
import app.vpn.NetworkType
import java.util.UUID

/** Device and network facts that go into a report. [isp] only on cellular. */
data class NetInfo(
    val reportId: String,
    val deviceModel: String,
    val osVersion: String,
    val networkType: String,
    val isp: String?,
)

/** Gathers the device and network part of a DiagReport. */
class DiagCollector(context: Context) {
    private val carrier = CarrierProvider(context)

    fun collect(network: NetworkType): NetInfo = NetInfo(
        reportId = UUID.randomUUID().toString(),
        deviceModel = Build.MODEL.orEmpty(),
        osVersion = Build.VERSION.RELEASE.orEmpty(),
        networkType = network.name,
        isp = if (network == NetworkType.CELLULAR) carrier.currentCarrier() else null,
    )
}
