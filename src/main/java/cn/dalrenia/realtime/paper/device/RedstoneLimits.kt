/*
 * Holds the allowed areas, device cap and edit cooldown, with defaults the loader also falls back
 * to.
 */
package cn.dalrenia.realtime.paper.device

/** In-game device limits loaded from modules/redstone.yml. */
data class RedstoneLimits(
    val allowedAreas: List<AllowedArea> = emptyList(),
    val maxDevices: Int = DEFAULT_MAX_DEVICES,
    val editCooldownSeconds: Int = DEFAULT_EDIT_COOLDOWN_SECONDS
) {
    /**
     * An empty area list allows any position; otherwise one area must contain it.
     */
    fun allows(world: String, x: Int, z: Int): Boolean =
        allowedAreas.isEmpty() || allowedAreas.any { it.contains(world, x, z) }

    companion object {
        const val DEFAULT_MAX_DEVICES = 50
        const val DEFAULT_EDIT_COOLDOWN_SECONDS = 3
    }
}
