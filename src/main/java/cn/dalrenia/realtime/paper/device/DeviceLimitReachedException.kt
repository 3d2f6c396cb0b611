/*
 * Exception for a reached device cap, keeping the limit readable for callers.
 */
package cn.dalrenia.realtime.paper.device

class DeviceLimitReachedException(
    val limit: Int,
) : IllegalStateException("Device limit reached: $limit")
