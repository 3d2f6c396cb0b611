package cn.dalrenia.realtime.core.device

/** Anchor coordinates and display bit index of one digit segment in the clock layout. */
data class DeviceOutput(
    val bitIndex: Int,
    val x: Int,
    val y: Int,
    val z: Int,
    val unplaced: Boolean = false,
) {
    init {
        // The range 0..5 covers the six digits of HHmmss, the most any resolution produces.
        require(bitIndex in 0 until OutputResolution.MAX_DIGITS) { "bitIndex must be between 0 and 5" }
    }
}
