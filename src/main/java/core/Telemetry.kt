package core

import kotlinx.coroutines.flow.MutableStateFlow

/** Crash reporting; no reporter is installed in this build, so the value stays null. */
object Telemetry {
    interface CrashReporter {
        fun setKey(key: String, value: String)
    }

    val reporter = MutableStateFlow<CrashReporter?>(null)
}
