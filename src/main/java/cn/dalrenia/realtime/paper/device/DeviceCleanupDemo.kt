/*
 * Tracks one demo block's cleanup status. Its init throws IllegalArgumentException unless a
 * non-blank detail is present exactly when the status is NEEDS_ATTENTION.
 */
package cn.dalrenia.realtime.paper.device

import cn.dalrenia.realtime.core.device.DemoBlock

/** 单个演示方块的清理进度；只有 NEEDS_ATTENTION 状态带有（非空白的）说明。 */
data class DeviceCleanupDemo(
    val block: DemoBlock,
    val status: DeviceCleanupStatus = DeviceCleanupStatus.PENDING,
    val detail: String? = null
) {
    init {
        if (status == DeviceCleanupStatus.NEEDS_ATTENTION) {
            require(!detail.isNullOrBlank()) { "NEEDS_ATTENTION cleanup demo requires a detail" }
        } else {
            require(detail == null) { "$status cleanup demo must not contain a detail" }
        }
    }
}
