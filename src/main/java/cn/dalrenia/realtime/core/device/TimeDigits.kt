/*
 * Splits a clock time into six decimal digits ordered hour, minute, second, each tens before ones,
 * and returns a leading prefix of them sized by an OutputResolution.
 */
package cn.dalrenia.realtime.core.device

import java.time.LocalTime

data class TimeDigits(
    val hourTens: Int,
    val hourOnes: Int,
    val minuteTens: Int,
    val minuteOnes: Int,
    val secondTens: Int,
    val secondOnes: Int
) {
    init {
        require(digits.all { it in 0..9 }) { "Each clock digit must be between 0 and 9" }
    }

    val digits: List<Int>
        get() = listOf(hourTens, hourOnes, minuteTens, minuteOnes, secondTens, secondOnes)

    /**
     * Takes the first digitCount digits, so a digitCount of 4 at 13:45:07 yields [1, 3, 4, 5]; a
     * digitCount above 6 makes subList throw.
     */
    fun values(resolution: OutputResolution): List<Int> {
        return digits.subList(0, resolution.digitCount)
    }

    companion object {
        fun of(time: LocalTime): TimeDigits = of(time.hour, time.minute, time.second)

        fun of(hour: Int, minute: Int, second: Int): TimeDigits {
            require(hour in 0..23) { "hour must be between 0 and 23" }
            require(minute in 0..59) { "minute must be between 0 and 59" }
            require(second in 0..59) { "second must be between 0 and 59" }
            // Division and remainder by 10 split each field; for example, hour 9 gives tens 0 and
            // ones 9.
            return TimeDigits(
                hourTens = hour / 10,
                hourOnes = hour % 10,
                minuteTens = minute / 10,
                minuteOnes = minute % 10,
                secondTens = second / 10,
                secondOnes = second % 10
            )
        }
    }
}
