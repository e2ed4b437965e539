package J3

/** Ban lengths in minutes for the first, second, ... ban of a server within a day. */
object BanSchedule {
    val minutes: List<Int> = listOf(15, 30, 60, 180, 720)
}
