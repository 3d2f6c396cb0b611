/*
 * Contract for listing, looking up, creating and changing devices; each changing call returns the
 * resulting RedstoneDevice.
 */
package cn.dalrenia.realtime.paper.device

import cn.dalrenia.realtime.core.device.RedstoneDevice
import java.util.UUID

interface DeviceAdministration {
    fun list(): List<RedstoneDevice>
    fun find(id: UUID): RedstoneDevice?
    fun setEnabled(id: UUID, enabled: Boolean): RedstoneDevice
    fun create(request: DeviceCreateRequest): RedstoneDevice
    fun setOutput(id: UUID, bitIndex: Int, x: Int, y: Int, z: Int): RedstoneDevice
}
