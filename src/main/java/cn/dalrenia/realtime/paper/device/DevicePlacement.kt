package cn.dalrenia.realtime.paper.device

import cn.dalrenia.realtime.core.device.DeviceOutput
import org.bukkit.block.BlockFace
import java.util.UUID

/**
 * Places a device's output slots in the world and clears its display.
 * Clearing the display does nothing by default.
 */
interface DevicePlacement {
    fun placeSlotNow(deviceId: UUID, slot: DeviceOutput, previous: DeviceOutput? = null, facing: BlockFace? = null)
    /**
     * The empty default lets implementations without a display skip overriding it.
     */
    fun clearDisplay(deviceId: UUID) {}
}
