package app.vpn

/** Kind of the active underlying network; NONE while there is none. */
enum class NetworkType { OTHER, NONE, CELLULAR, WIFI }
