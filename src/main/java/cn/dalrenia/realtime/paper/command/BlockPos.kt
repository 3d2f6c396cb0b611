package cn.dalrenia.realtime.paper.command

import org.bukkit.block.BlockFace

/**
 * The anchor a placed slot stands on. With an aimed block and face it is that block's neighbour;
 * with only an aimed block it is that block, and without one it falls back to the player's feet.
 */
internal fun placementAnchor(
    aimed: BlockPos?,
    face: BlockFace?,
    feet: BlockPos,
): BlockPos = if (aimed != null && face != null) aimed.relative(face) else aimed ?: feet

/** A block position. */
data class BlockPos(val x: Int, val y: Int, val z: Int) {
    /** The neighbouring block on [face]. */
    fun relative(face: BlockFace): BlockPos = BlockPos(x + face.modX, y + face.modY, z + face.modZ)
}
