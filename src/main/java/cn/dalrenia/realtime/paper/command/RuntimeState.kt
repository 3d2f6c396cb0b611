/*
 * Groups the configuration, time service and messages into one immutable value, with defaults for
 * the redstone settings, devices, cleanup jobs and update settings.
 */
package cn.dalrenia.realtime.paper.command

import cn.dalrenia.realtime.core.device.RedstoneDevice
import cn.dalrenia.realtime.core.time.RealTimeService
import cn.dalrenia.realtime.paper.config.RealTimeConfiguration
import cn.dalrenia.realtime.paper.device.DeviceCleanupJob
import cn.dalrenia.realtime.paper.device.RedstoneConfiguration
import cn.dalrenia.realtime.paper.message.MessageCatalog
import cn.dalrenia.realtime.paper.update.UpdateConfiguration

/**
 * The redstone settings default to RedstoneConfiguration(false), and the device and cleanup-job
 * lists start empty; because this is a data class, a changed state comes from copy.
 */
data class RuntimeState(
    val configuration: RealTimeConfiguration,
    val timeService: RealTimeService,
    val messages: MessageCatalog,
    val redstoneConfiguration: RedstoneConfiguration = RedstoneConfiguration(false),
    val devices: List<RedstoneDevice> = emptyList(),
    val cleanupJobs: List<DeviceCleanupJob> = emptyList(),
    val updateConfiguration: UpdateConfiguration = UpdateConfiguration()
)
