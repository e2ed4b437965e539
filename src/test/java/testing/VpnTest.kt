/*
 * Base for the Robolectric VPN tests. start writes a catalog file, starts BackendStandIn on it,
 * writes settings and sets the network. send creates DrariRelService on the first command and
 * hands later commands to the same instance, waiting for connect work to finish. After each test,
 * stopProgram disconnects, destroys the service and closes the backend. start must come before
 * send, and manager and engine work only once a command has created the service.
 */
package testing

import android.content.Intent
import app.vpn.ConnectionState
import app.vpn.NetworkType
import backend.BackendStandIn
import com.drarirel.app.vpn.DrariRelService
import core.ConnectStatus
import host.HostOs
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import org.junit.After
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog
import shadows.ShadowVpnServiceBuilder
import java.io.File

/** Boots the program as the host does: backend stand-in, settings, network, DrariRelService. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowVpnServiceBuilder::class])
abstract class VpnTest {
    protected val os = HostOs()
    protected lateinit var backend: BackendStandIn
    protected var service: ServiceController<DrariRelService>? = null
    protected val manager get() = service!!.get().manager!!
    protected val engine get() = manager.connectionRecovery

    /** A catalog server offering [transports] in that order. */
    protected fun server(id: String, vararg transports: String, priority: Int = 50, extra: String = ""): String {
        val list = transports.joinToString(",") { "\"$it\"" }
        // extra and top are spliced in as raw JSON and must begin with a comma, as in
        // ,"down":true. The transports fill both protocols and transportOrder.
        return """{"id":"$id","name":"Name $id","priority":$priority,"protocols":[$list],"transportOrder":[$list]$extra}"""
    }

    /** Starts the backend stand-in on [servers]; [top] adds top-level catalog fields. */
    protected fun start(vararg servers: String, aminyx: String = "off", network: NetworkType = NetworkType.WIFI, top: String = "") {
        val file = File.createTempFile("catalog", ".json").apply { deleteOnExit() }
        file.writeText("""{"servers":[${servers.joinToString(",")}]$top}""")
        backend = BackendStandIn(file).start()
        os.writeSettings(backend, aminyx, null, null)
        os.setNetwork(network)
    }

    /** Sends [action] to the service (creating it first) and waits until that work is done. */
    protected fun send(action: String, server: String? = null, transport: String? = null, exact: Boolean = false): ConnectionState {
        val intent = Intent(os.app, DrariRelService::class.java).setAction(action)
            .putExtra(DrariRelService.EXTRA_SERVER_ID, server)
            .putExtra(DrariRelService.EXTRA_TRANSPORT, transport)
            .putExtra(DrariRelService.EXTRA_EXACT, exact)
        val running = service
        if (running == null) {
            service = Robolectric.buildService(DrariRelService::class.java, intent).create().startCommand(0, os.startId++)
        } else {
            running.get().onStartCommand(intent, 0, os.startId++)
        }
        if (action == DrariRelService.ACTION_CONNECT) {
            // Only connect has a job to wait for. The check fails with "connect still running"
            // after 120 s, and the returned state is the service-wide connectionState.
            val job = manager.connectJob!!
            check(os.waitUntil(120_000L) { job.isCompleted }) { "connect still running" }
        }
        return DrariRelService.connectionState.value
    }

    protected fun connect(server: String? = null, transport: String? = null, exact: Boolean = false) =
        send(DrariRelService.ACTION_CONNECT, server, transport, exact)

    /**
     * Throws ClassCastException unless the engine status is Failed.
     */
    protected fun failedMessage(): String = (engine.status.value as ConnectStatus.Failed).message

    /** Engine log lines with [marker], in order. */
    protected fun logs(marker: String): List<String> =
        ShadowLog.getLogsForTag("SmartConnectEngine").map { it.msg }.filter { marker in it }

    /** Reports the backend received of [kind], once the background posts have landed. */
    protected fun reports(kind: String, atLeast: Int = 1): List<org.json.JSONObject> {
        // The wait's result is not checked. After 5 s, whatever has arrived is returned, which may
        // be fewer than atLeast.
        os.waitUntil(5_000L) { backend.reports.count { it.optString("kind") == kind } >= atLeast }
        return backend.reports.filter { it.optString("kind") == kind }
    }

    @After
    fun stopProgram() {
        service?.let { controller ->
            runBlocking { withTimeoutOrNull(15_000L) { controller.get().manager?.connectionRecovery?.disconnect() } }
            controller.destroy()
        }
        // backend is unset when a test failed before calling start.
        if (::backend.isInitialized) backend.close()
    }
}
