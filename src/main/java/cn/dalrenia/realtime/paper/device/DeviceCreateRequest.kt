package cn.dalrenia.realtime.paper.device

import cn.dalrenia.realtime.core.device.DemoBlock
import cn.dalrenia.realtime.core.device.DeviceOutput
import cn.dalrenia.realtime.core.device.OutputResolution

/** Input for creating a device. */
data class DeviceCreateRequest(
    val name: String,
    val worldName: String,
    val resolution: OutputResolution,
    val outputs: List<DeviceOutput>,
    val demoBlocks: List<DemoBlock> = emptyList(),
    val enabled: Boolean = false,
)
