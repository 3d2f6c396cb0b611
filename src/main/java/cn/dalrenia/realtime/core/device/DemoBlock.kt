package cn.dalrenia.realtime.core.device

/** A demo block expressed in pure data. */
data class DemoBlock(val x: Int, val y: Int, val z: Int, val data: String) {
    init {
        require(data.isNotBlank()) { "demo block data must not be blank" }
    }

    /**
     * Strips the block-state suffix, so "minecraft:comparator[facing=west]" gives
     * "minecraft:comparator".
     */
    val material: String
        get() = data.substringBefore('[')
}
