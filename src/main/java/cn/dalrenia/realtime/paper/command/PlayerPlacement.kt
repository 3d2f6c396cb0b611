/*
 * Holds an immutable block position in a named world, with a layout axis and a lectern facing that
 * defaults to north.
 */
package cn.dalrenia.realtime.paper.command

import cn.dalrenia.realtime.core.device.LayoutAxis
import org.bukkit.block.BlockFace

data class PlayerPlacement(
    val worldName: String,
    val x: Int,
    val y: Int,
    val z: Int,
    val axis: LayoutAxis,
    val lecternFacing: BlockFace = BlockFace.NORTH
)
