package cn.dalrenia.realtime.paper.device

/** Thrown when a slot would take a block that another clock or a cleanup job already holds. */
class DeviceOutputConflictException(
    val x: Int,
    val y: Int,
    val z: Int,
) : IllegalArgumentException("Position is already in use: $x,$y,$z")
