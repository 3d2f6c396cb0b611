/*
 * An inclusive X/Z rectangle in one named world, checked at construction so each minimum never
 * exceeds its maximum.
 */
package cn.dalrenia.realtime.paper.device

data class AllowedArea(
    val world: String,
    val minX: Int,
    val maxX: Int,
    val minZ: Int,
    val maxZ: Int
) {
    init {
        require(world.isNotBlank()) { "allowed area world must not be blank" }
        require(minX <= maxX) { "allowed area min-x must not exceed max-x" }
        require(minZ <= maxZ) { "allowed area min-z must not exceed max-z" }
    }

    /**
     * Bounds are inclusive, so minX 0 and maxX 10 accept x 10; height is never checked.
     */
    fun contains(world: String, x: Int, z: Int): Boolean =
        this.world == world && x in minX..maxX && z in minZ..maxZ
}
