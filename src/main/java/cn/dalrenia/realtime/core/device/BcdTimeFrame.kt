/*
 * Holds six decimal time digits, hours first, and renders them either as the digits themselves or
 * as 4-bit groups. OutputResolution.digitCount decides how many leading digits are used.
 */
package cn.dalrenia.realtime.core.device

data class BcdTimeFrame(
    val hourTens: Int,
    val hourOnes: Int,
    val minuteTens: Int,
    val minuteOnes: Int,
    val secondTens: Int,
    val secondOnes: Int,
) {
    /**
     * The digits getter reads only constructor properties, so it can already be used here.
     */
    init {
        require(digits.all { it in 0..9 }) { "Each BCD digit must be between 0 and 9" }
    }

    val digits: List<Int>
        get() = listOf(hourTens, hourOnes, minuteTens, minuteOnes, secondTens, secondOnes)

    val bits: List<Boolean>
        get() = bits(OutputResolution.SECOND)

    fun bits(resolution: OutputResolution): List<Boolean> = buildList {
        // Each digit's bits are emitted least significant first, so the digit 9 yields true,
        // false, false, true.
        digits.take(resolution.digitCount).forEach { value ->
            repeat(4) { index ->
                add(((value shr index) and 1) != 0)
            }
        }
    }

    fun digits(resolution: OutputResolution): List<Int> = digits.take(resolution.digitCount)

    fun values(encoding: OutputEncoding, resolution: OutputResolution): List<Int> = when (encoding) {
        OutputEncoding.BCD -> bits(resolution).map { if (it) 1 else 0 }
        OutputEncoding.ANALOG -> digits(resolution)
    }
}
