package cn.dalrenia.realtime.core.device

/** Places digit outputs at a fixed stride along one horizontal [LayoutAxis]. */
data class DeviceLayout(
    val stride: Int = DEFAULT_STRIDE,
) {
    init {
        // A stride of at least 1 keeps each slot on its own block.
        require(stride >= 1) { "stride must be at least 1" }
    }

    /** Distance from the first slot to the one for [index], in blocks. */
    fun offset(index: Int): Int {
        // With the stride check, results are never negative.
        require(index >= 0) { "index must not be negative" }
        return index * stride
    }

    /**
     * Computes all digit anchors for [resolution]. Throws [IllegalArgumentException]
     * when the span is wider than 512 blocks.
     */
    fun outputs(
        resolution: OutputResolution,
        axis: LayoutAxis,
        x: Int,
        y: Int,
        z: Int,
    ): List<DeviceOutput> {
        val count = resolution.digitCount
        // Offsets grow with the index, so checking the last one bounds the whole span. For
        // example, SECOND with stride 2 gives 5 * 2 = 10 blocks.
        val last = offset(count - 1)
        require(last <= MAX_SPAN) { "layout spans $last blocks, the maximum is $MAX_SPAN" }
        return (0 until count).map { index ->
            val distance = offset(index)
            // The minus axes place later digits at smaller coordinates than the anchor.
            when (axis) {
                LayoutAxis.X_PLUS -> DeviceOutput(index, x + distance, y, z)
                LayoutAxis.X_MINUS -> DeviceOutput(index, x - distance, y, z)
                LayoutAxis.Z_PLUS -> DeviceOutput(index, x, y, z + distance)
                LayoutAxis.Z_MINUS -> DeviceOutput(index, x, y, z - distance)
            }
        }
    }

    companion object {
        /** Default gap between segment anchors, in blocks. */
        const val DEFAULT_STRIDE = 2

        /** Largest allowed layout span in blocks. */
        const val MAX_SPAN = 512

        /** Layout with the default stride. */
        val DEFAULT = DeviceLayout()
    }
}
