package cn.dalrenia.realtime.core.device

/** Horizontal direction along which the clock layout extends from slot zero. */
enum class LayoutAxis(
    val configValue: String,
) {
    X_PLUS("x+"),
    X_MINUS("x-"),
    Z_PLUS("z+"),
    Z_MINUS("z-"),
    ;

    /**
     * Only X_PLUS and X_MINUS count as running along X. Both Z axes return false.
     */
    val alongX: Boolean get() = this == X_PLUS || this == X_MINUS

    companion object {
        /** Returns the axis matching [value], or null when it is unknown. */
        fun fromConfig(value: String): LayoutAxis? {
            // Matching ignores case, so "X+" and "x+" select the same axis.
            val normalized = value.lowercase()
            return entries.firstOrNull { it.configValue == normalized }
        }

        /** Maps a horizontal block-state facing ("east", "west", "north", "south") to an axis. */
        fun fromFacing(value: String): LayoutAxis? =
            when (value.lowercase()) {
                "east" -> X_PLUS
                "west" -> X_MINUS
                "north" -> Z_MINUS
                "south" -> Z_PLUS
                else -> null
            }
    }
}
