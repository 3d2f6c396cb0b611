/*
 * Rejects a bit index outside 0..maxIndex, keeping both numbers for callers.
 */
package cn.dalrenia.realtime.paper.device

class DeviceOutputIndexException(
    val bitIndex: Int,
    val maxIndex: Int,
) : IllegalArgumentException("Bit index $bitIndex is outside 0..$maxIndex")
