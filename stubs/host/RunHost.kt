// Host stand-in: the run command's program. Robolectric stands for the Android OS and this program
// for the app's UI and the OS around the service: it starts the backend stand-in, writes the
// settings that point the app at it and at stubs/bin, sets the network, boots DrariRelService with a
// connect Intent and prints the service states, the result and what the backend received.
package host

import android.content.Context
import android.content.Intent
import app.vpn.ConnectionState
import app.vpn.NetworkType
import backend.BackendStandIn
import com.drarirel.app.vpn.DrariRelService
import core.ConnectStatus
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog
import shadows.ShadowVpnServiceBuilder
import java.io.File
import java.io.FileDescriptor
import java.io.FileOutputStream
import java.io.PrintStream
import kotlin.system.exitProcess

/** Runs [HostRun] under RobolectricTestRunner; arguments go through a system property. */
object RunHost {
    /** The sandbox loads its own copy of this package, so statics can't carry the arguments. */
    const val ARGS_PROPERTY = "host.args"

    @JvmStatic
    fun main(args: Array<String>) {
        System.setProperty(ARGS_PROPERTY, args.joinToString("\n"))
        if (System.getProperty("robolectric.usePreinstrumentedJars") == null) {
            System.setProperty("robolectric.usePreinstrumentedJars", "false")
        }
        val result = JUnitCore().run(HostRun::class.java)
        for (failure in result.failures) {
            System.err.println("host: ${failure.trace}")
        }
        exitProcess(if (result.wasSuccessful()) 0 else 1)
    }
}

/** Command line: --catalog <file> --server <id> --transport <t> --exact --aminyx preferred|strict|off
 *  --network WIFI|CELLULAR|NONE --disconnect --network-change <type> --timeout <s> --log */
class HostOptions(args: List<String>) {
    var catalog: String? = null
    var server: String? = null
    var transport: String? = null
    var exact = false
    var aminyx = "off"
    var network = NetworkType.WIFI
    var disconnect = false
    var networkChange: NetworkType? = null
    var timeoutMs = 180_000L
    var log = false

    init {
        val it = args.iterator()
        fun value(name: String): String = if (it.hasNext()) it.next() else error("$name needs a value")
        while (it.hasNext()) {
            when (val arg = it.next()) {
                "--catalog" -> catalog = value(arg)
                "--server" -> server = value(arg)
                "--transport" -> transport = value(arg)
                "--exact" -> exact = true
                "--aminyx" -> aminyx = value(arg).lowercase().also {
                    require(it in setOf("preferred", "strict", "off")) { "--aminyx preferred|strict|off" }
                }
                "--network" -> network = NetworkType.valueOf(value(arg).uppercase())
                "--disconnect" -> disconnect = true
                "--network-change" -> networkChange = NetworkType.valueOf(value(arg).uppercase())
                "--timeout" -> timeoutMs = value(arg).toLong() * 1000
                "--log" -> log = true
                else -> error("unknown argument $arg")
            }
        }
        requireNotNull(catalog) { "--catalog <file> is required" }
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], shadows = [ShadowVpnServiceBuilder::class])
class HostRun {
    private val out = PrintStream(FileOutputStream(FileDescriptor.out), true, "UTF-8")
    private val os = HostOs { out.println(it) }
    private val app: Context get() = os.app

    @Test
    fun run() {
        val opts = HostOptions(System.getProperty(RunHost.ARGS_PROPERTY).orEmpty().split("\n").filter { it.isNotEmpty() })
        if (opts.log) ShadowLog.stream = System.err
        BackendStandIn(File(opts.catalog!!).absoluteFile).start().use { backend ->
            os.writeSettings(backend, opts.aminyx, opts.server, opts.transport)
            os.setNetwork(opts.network)
            out.println("host: backend ${backend.baseUrl} network ${opts.network}")

            // Prints each service state as it passes.
            val watcher = CoroutineScope(SupervisorJob() + Dispatchers.Default)
            watcher.launch(start = CoroutineStart.UNDISPATCHED) {
                DrariRelService.connectionState.collect { out.println("state: $it") }
            }

            val connect = Intent(app, DrariRelService::class.java).setAction(DrariRelService.ACTION_CONNECT)
                .putExtra(DrariRelService.EXTRA_SERVER_ID, opts.server)
                .putExtra(DrariRelService.EXTRA_TRANSPORT, opts.transport)
                .putExtra(DrariRelService.EXTRA_EXACT, opts.exact)
            // Robolectric runs onCreate and then onStartCommand right here on the calling thread.
            // On Android, startService returns at once and the system calls both later on the main
            // thread. The startId comes from the counter that HostOs also uses for the hold
            // service.
            val controller = Robolectric.buildService(DrariRelService::class.java, connect).create().startCommand(0, os.startId++)
            val manager = controller.get().manager!!
            val connectJob = manager.connectJob!!
            if (!os.waitUntil(opts.timeoutMs) { connectJob.isCompleted }) out.println("host: connect still running after ${opts.timeoutMs / 1000}s")
            printResult(controller)

            val change = opts.networkChange
            if (change != null) {
                if (DrariRelService.connectionState.value != ConnectionState.Connected) {
                    out.println("network-change: skipped, not connected")
                } else {
                    networkChange(controller, change, opts.timeoutMs)
                }
            }

            if (opts.disconnect) {
                val disconnect = Intent(app, DrariRelService::class.java).setAction(DrariRelService.ACTION_DISCONNECT)
                controller.get().onStartCommand(disconnect, 0, os.startId++)
                // After stopSelf, Android would destroy the service itself. Here it stays created,
                // and only the stopped-by-self flag is checked, until controller.destroy near the
                // end.
                os.waitUntil(30_000L) { shadowOf(controller.get()).isStoppedBySelf }
                out.println("disconnect: ${DrariRelService.connectionState.value}")
            }

            // Reports go out in the background: wait until no more arrive.
            var count = -1
            os.waitUntil(5_000L, stepMs = 1_000L) { (backend.reports.size == count).also { count = backend.reports.size } }
            out.println("reports: ${backend.reports.size}")
            for (report in backend.reports) out.println("report: $report")

            // The OS ends the app: take any tunnel down (its cores are child processes), then destroy.
            watcher.cancel()
            if (!opts.disconnect) {
                runBlocking { withTimeoutOrNull(15_000L) { manager.connectionRecovery.disconnect() } }
            }
            controller.destroy()
        }
    }

    private fun printResult(controller: ServiceController<DrariRelService>) {
        val engine = controller.get().manager!!.connectionRecovery
        when (val state = DrariRelService.connectionState.value) {
            ConnectionState.Connected -> out.println(
                "connected: server=${engine.getActiveServerId()} (${DrariRelService._connectedServerName.value}) " +
                    "protocol=${engine.getActiveProtocolName()} (${DrariRelService.selectedProtocol.value}) " +
                    "stats: ${engine.readActiveTunnelStats()?.summary}",
            )
            else -> {
                val status = engine.status.value
                val message = (status as? ConnectStatus.Failed)?.message ?: status.javaClass.simpleName
                val debug = DrariRelService._debugInfo.value
                out.println("result: $state: $message")
                out.println(
                    "  paywall=${engine.paywallBlocked} errorRes=${controller.get().manager!!.errorMessageRes.value} " +
                        "lastFailure=${debug.lastFailure} lastError=${debug.lastError}",
                )
            }
        }
    }

    /** Switches the network while connected and waits for the reconnect routine, if one starts. */
    private fun networkChange(controller: ServiceController<DrariRelService>, to: NetworkType, timeoutMs: Long) {
        val manager = controller.get().manager!!
        val from = manager.connectionManager.activeServer.value
        os.setNetwork(to)
        manager.connectionManager.refresh()
        out.println("network: $from -> $to")
        os.waitUntil(5_000L) { manager.connectionManager.activeServer.value == to }
        var routine: Job? = null
        os.waitUntil(3_000L) { manager.pendingReconnect.value.also { routine = it } != null || manager.reconnecting.value }
        val job = routine
        if (job == null && !manager.reconnecting.value) {
            out.println("reconnect: none (no handoff needed)")
            return
        }
        os.waitUntil(timeoutMs) { job?.isCompleted != false && !manager.reconnecting.value }
        val engine = manager.connectionRecovery
        out.println(
            "reconnect: ${DrariRelService._debugInfo.value.reconnectReason}; state=${DrariRelService.connectionState.value} " +
                "server=${engine.getActiveServerId()} protocol=${engine.getActiveProtocolName()} attempts=${manager.attemptCount}",
        )
    }
}
