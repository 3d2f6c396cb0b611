package cn.dalrenia.realtime.core.device

import java.util.Locale

/**
 * Logical encoding of [OutputResolution] before it is written to a physical device.
 */
enum class OutputEncoding(val configValue: String) {
    /** Binary coded decimal, one output per bit. */
    BCD("bcd"),

    /** One decimal digit per output. */
    ANALOG("analog"),
    ;

    /**
     * BCD uses 4 outputs per digit and ANALOG uses one, so MINUTE gives 16 or 4.
     */
    fun outputCount(resolution: OutputResolution): Int = when (this) {
        BCD -> resolution.outputCount
        ANALOG -> resolution.digitCount
    }

    /** Idle value of a single output. */
    val offValue: Int
        get() = when (this) {
            BCD -> 0
            // -1 is outside the digit range 0 to 9, so an idle output differs from a zero digit.
            ANALOG -> AnalogScale.NO_BOOK
        }

    fun offValues(resolution: OutputResolution): List<Int> = List(outputCount(resolution)) { offValue }

    companion object {
        private val ALIASES = mapOf(
            "bcd" to BCD,
            "binary" to BCD,
            "analog" to ANALOG,
            "analogue" to ANALOG,
        )

        /**
         * "binary" and "analogue" are accepted as aliases; an unknown value gives null.
         */
        fun fromConfig(value: String): OutputEncoding? = ALIASES[value.lowercase(Locale.ROOT)]
    }
}
