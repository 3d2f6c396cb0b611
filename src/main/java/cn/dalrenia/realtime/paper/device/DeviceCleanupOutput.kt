/*
 * Pairs a device output with its cleanup status, which defaults to PENDING, and an optional
 * detail, checked at construction.
 */
package cn.dalrenia.realtime.paper.device

import cn.dalrenia.realtime.core.device.DeviceOutput

data class DeviceCleanupOutput(
    val output: DeviceOutput,
    val status: DeviceCleanupStatus = DeviceCleanupStatus.PENDING,
    val detail: String? = null,
) {
    /**
     * NEEDS_ATTENTION needs a non-blank detail and every other status needs a null one, so any
     * mismatch throws IllegalArgumentException.
     */
    init {
        if (status == DeviceCleanupStatus.NEEDS_ATTENTION) {
            require(!detail.isNullOrBlank()) { "NEEDS_ATTENTION cleanup output requires a detail" }
        } else {
            require(detail == null) { "$status cleanup output must not contain a detail" }
        }
    }
}
