package cn.dalrenia.realtime.core.update

import java.util.Locale

/**
 * Update sources selectable in the configuration.
 */
enum class UpdateSource(val configValue: String) {
    HANGAR("hangar"),
    GITHUB("github"),
    MODRINTH("modrinth");

    companion object {
        /** Parses a config string back into a source; null/unknown maps to null. */
        fun fromConfig(value: String?): UpdateSource? =
            value?.trim()?.lowercase(Locale.ROOT)?.let { token ->
                entries.firstOrNull { it.configValue == token }
            }
    }
}
