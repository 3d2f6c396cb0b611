/*
 * Holds the redstone on/off switch plus limits, checked when constructed.
 */
package cn.dalrenia.realtime.paper.device

data class RedstoneConfiguration(
    val enabled: Boolean,
    val limits: RedstoneLimits = RedstoneLimits(),
) {
    /**
     * Negative values throw IllegalArgumentException through require, while zero passes.
     */
    init {
        require(limits.maxDevices >= 0) { "maxDevices must not be negative" }
        require(limits.editCooldownSeconds >= 0) { "editCooldownSeconds must not be negative" }
    }
}
