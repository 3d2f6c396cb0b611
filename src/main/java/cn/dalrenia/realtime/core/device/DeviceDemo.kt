/*
 * Expands each device slot into a three-block demo row of comparator, dust and lamp, with stone
 * beneath the comparator and dust. The rows of all slots are concatenated in slot order.
 */
package cn.dalrenia.realtime.core.device

/** Builds demo blocks: every slot gets a comparator, a redstone dust and a lamp. */
object DeviceDemo {
    private const val LAMP = "minecraft:redstone_lamp"
    private const val DUST = "minecraft:redstone_wire"
    private const val STONE = "minecraft:stone"

    fun display(
        axis: LayoutAxis,
        slots: List<DeviceOutput>,
    ): List<DemoBlock> {
        // An empty slot list throws IllegalArgumentException.
        require(slots.isNotEmpty()) { "a device needs at least one slot" }
        val alongX = axis.alongX
        return slots.flatMap { analogRow(it, alongX) }
    }

    private fun analogRow(
        slot: DeviceOutput,
        alongX: Boolean,
    ): List<DemoBlock> =
        buildList {
            val comparatorFacing = if (alongX) "north" else "west"
            for (step in 1..3) {
                // Rows run perpendicular to the layout axis, toward increasing coordinates; for
                // example, an X-axis slot at (5, 64, 0) fills z = 1, 2, 3.
                val (x, z) = if (alongX) slot.x to slot.z + step else slot.x + step to slot.z
                // Only steps 1 and 2 get stone at y - 1, so the lamp has no block placed under it.
                if (step <= 2) add(DemoBlock(x, slot.y - 1, z, STONE))
                when (step) {
                    1 -> add(DemoBlock(x, slot.y, z, "minecraft:comparator[facing=$comparatorFacing]"))
                    2 -> add(DemoBlock(x, slot.y, z, DUST))
                    else -> add(DemoBlock(x, slot.y, z, LAMP))
                }
            }
        }
}
