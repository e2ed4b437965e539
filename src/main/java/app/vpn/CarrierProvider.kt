package app.vpn

import android.content.Context
import android.telephony.TelephonyManager

/** Name of the mobile operator, used to keep per-operator stats apart. */
class CarrierProvider(private val context: Context) {
    fun currentCarrier(): String? {
        val tm = context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager ?: return null
        return tm.networkOperatorName?.trim()?.takeIf { it.isNotEmpty() }
    }
}
