/*
 * Bundles stored devices with their cleanup jobs, which default to empty.
 */
package cn.dalrenia.realtime.paper.device

import cn.dalrenia.realtime.core.device.RedstoneDevice

data class DeviceStoreSnapshot(
    val devices: List<RedstoneDevice>,
    val cleanupJobs: List<DeviceCleanupJob> = emptyList(),
)
