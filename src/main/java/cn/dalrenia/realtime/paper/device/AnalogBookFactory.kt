/*
 * Contract for placing, detecting and removing a book tied to a device ID within a Bukkit
 * inventory.
 */
package cn.dalrenia.realtime.paper.device

import org.bukkit.inventory.Inventory
import java.util.UUID

interface AnalogBookFactory {
    fun install(inventory: Inventory, deviceId: UUID)
    fun holdsDeviceBook(inventory: Inventory, deviceId: UUID): Boolean
    fun isSlotEmpty(inventory: Inventory): Boolean
    fun clear(inventory: Inventory)
}
