package shadows

import android.net.VpnService
import android.os.ParcelFileDescriptor
import android.util.Log
import java.io.File
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject

/**
 * Stand-in for the OS tun device: a Robolectric shadow of VpnService.Builder. Under Robolectric
 * addAddress throws and establish() returns null; with this shadow the builder takes what the app
 * sets and establish() hands out a ParcelFileDescriptor of a temporary file as the tun. The run
 * and the tests register it with @Config(shadows = [ShadowVpnServiceBuilder::class]).
 */
@Implements(VpnService.Builder::class)
class ShadowVpnServiceBuilder {
    @field:RealObject
    private lateinit var realBuilder: VpnService.Builder

    private val addresses = mutableListOf<String>()
    private val routes = mutableListOf<String>()
    private val dnsServers = mutableListOf<String>()
    private val disallowed = mutableListOf<String>()
    private var mtu = 0
    private var session: String? = null

    @Implementation
    fun addAddress(address: String, prefixLength: Int): VpnService.Builder {
        addresses += "$address/$prefixLength"
        return realBuilder
    }

    @Implementation
    fun addRoute(address: String, prefixLength: Int): VpnService.Builder {
        routes += "$address/$prefixLength"
        return realBuilder
    }

    @Implementation
    fun addDnsServer(address: String): VpnService.Builder {
        dnsServers += address
        return realBuilder
    }

    @Implementation
    fun setMtu(mtu: Int): VpnService.Builder {
        require(mtu > 0) { "Bad mtu" }
        this.mtu = mtu
        return realBuilder
    }

    @Implementation
    fun setSession(session: String): VpnService.Builder {
        this.session = session
        return realBuilder
    }

    /** The app's own package is always there to leave out of the tun. */
    @Implementation
    fun addDisallowedApplication(packageName: String): VpnService.Builder {
        disallowed += packageName
        return realBuilder
    }

    /** The tun: a temporary file opened read-write, as the OS would hand out the device's fd. */
    @Implementation
    fun establish(): ParcelFileDescriptor? {
        if (addresses.isEmpty()) throw IllegalArgumentException("At least one address must be specified")
        val device = File.createTempFile("tun", ".dev").apply { deleteOnExit() }
        Log.i(TAG, "establish session=$session addresses=$addresses routes=$routes dns=$dnsServers mtu=$mtu disallowed=$disallowed")
        return ParcelFileDescriptor.open(device, ParcelFileDescriptor.MODE_READ_WRITE)
    }

    private companion object {
        const val TAG = "ShadowVpnServiceBuilder"
    }
}
