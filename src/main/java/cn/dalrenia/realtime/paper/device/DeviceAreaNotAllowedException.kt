/*
 * An IllegalArgumentException that carries the rejected world name and X/Z coordinates.
 */
package cn.dalrenia.realtime.paper.device

class DeviceAreaNotAllowedException(
    val worldName: String,
    val x: Int,
    val z: Int
) : IllegalArgumentException("Position is outside the allowed areas: $worldName $x,$z")
