package cn.dalrenia.realtime.core.device

/** How many time digits drive device outputs. */
enum class OutputResolution(
    val configValue: String,
    val digitCount: Int,
) {
    MINUTE("minute", 4),
    SECOND("second", 6),
    ;

    val label: String get() = if (this == SECOND) "HHmmss" else "HHmm"

    /** Outputs a BCD device needs: four bits per digit. */
    val outputCount: Int get() = digitCount * 4

    companion object {
        /** Largest digit count among all resolutions (HHmmss). */
        const val MAX_DIGITS = 6

        /** Returns the resolution matching [value], or null when it is unknown. */
        fun fromConfig(value: String): OutputResolution? {
            // Matching ignores case, so "SECOND" resolves to SECOND. An unknown value gives null.
            val normalized = value.lowercase()
            return entries.firstOrNull { it.configValue == normalized }
        }
    }
}
