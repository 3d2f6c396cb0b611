/*
 * Builds and recognises written books that bind an inventory to one device. The title holds the
 * first characters of the device UUID, and the author marks the plugin. create fills in the
 * metadata. isDeviceBook checks a book against one device, while isAnyDeviceBook checks for any
 * device by title prefix. The AnalogBookFactory overrides apply these to one fixed slot, so
 * install overwrites whatever was there.
 */
package cn.dalrenia.realtime.paper.device

import cn.dalrenia.realtime.core.device.AnalogScale
import java.util.UUID
import org.bukkit.Material
import org.bukkit.inventory.Inventory
import org.bukkit.inventory.ItemStack
import org.bukkit.inventory.meta.BookMeta

/**
 * 设备配置书：带 RealTime 作者与设备短标识标题的成书，放在设备物品栏的固定槽位中。
 *
 * 页数为 15 页（1~15），每一页都只写页码。
 */
object DeviceBooks : AnalogBookFactory {
    private const val SHORT_ID_LENGTH = 8

    /** 成书作者，标识 RealTime。 */
    const val AUTHOR = "RealTime"

    /** 成书标题前缀，后接设备的短标识（id 前 8 位）。 */
    const val TITLE_PREFIX = "RealTime "

    /** 配置书所在的物品栏槽位。 */
    const val SLOT = 0

    /**
     * For a UUID whose string starts "3f2a9c1e-", take(8) gives "RealTime 3f2a9c1e", which is
     * exactly the first hyphen-free group. Two devices that share those eight characters get the
     * same title.
     */
    fun title(deviceId: UUID): String = TITLE_PREFIX + deviceId.toString().take(SHORT_ID_LENGTH)

    /**
     * 创建一本设备配置书。
     *
     * 页面预填 1~15 页码。
     */
    fun create(deviceId: UUID): ItemStack {
        val item = ItemStack(Material.WRITTEN_BOOK)
        // If the meta is not a BookMeta, a bare book with no title or author is returned, and
        // isDeviceBook rejects that book.
        val meta = item.itemMeta as? BookMeta ?: return item
        meta.title = title(deviceId)
        meta.author = AUTHOR
        meta.pages = (1..AnalogScale.BOOK_PAGES).map { it.toString() }
        item.itemMeta = meta
        return item
    }

    /** 判断物品是否是属于该设备的配置书（作者 + 精确标题）。 */
    fun isDeviceBook(item: ItemStack?, deviceId: UUID): Boolean {
        if (item == null || item.type != Material.WRITTEN_BOOK) return false
        val meta = item.itemMeta as? BookMeta ?: return false
        return meta.title == title(deviceId) && meta.author == AUTHOR
    }

    /** 判断物品是否是任意 RealTime 设备配置书。 */
    fun isAnyDeviceBook(item: ItemStack?): Boolean {
        if (item == null || item.type != Material.WRITTEN_BOOK) return false
        val meta = item.itemMeta as? BookMeta ?: return false
        // A null title fails this check, because null == true evaluates to false.
        return meta.author == AUTHOR && meta.title?.startsWith(TITLE_PREFIX) == true
    }

    override fun install(inventory: Inventory, deviceId: UUID) {
        inventory.setItem(SLOT, create(deviceId))
    }

    override fun holdsDeviceBook(inventory: Inventory, deviceId: UUID): Boolean =
        isDeviceBook(inventory.getItem(SLOT), deviceId)

    override fun isSlotEmpty(inventory: Inventory): Boolean = inventory.getItem(SLOT) == null

    override fun clear(inventory: Inventory) {
        inventory.setItem(SLOT, null)
    }
}
