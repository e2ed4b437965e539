package app.vpn

import java.util.UUID

/** Groups the reports of one connect cycle under one id. */
object ConnectCycle {
    @Volatile
    var id: String = UUID.randomUUID().toString()
        private set

    fun begin() {
        id = UUID.randomUUID().toString()
    }
}
