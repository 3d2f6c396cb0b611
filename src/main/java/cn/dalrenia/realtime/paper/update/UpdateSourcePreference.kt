/*
 * Parses the configured update source preference, trimming and lowercasing before matching one of
 * four values.
 */
package cn.dalrenia.realtime.paper.update

import java.util.Locale

enum class UpdateSourcePreference(
    val configValue: String,
) {
    AUTO("auto"),
    HANGAR("hangar"),
    GITHUB("github"),
    MODRINTH("modrinth"),
    ;

    companion object {
        fun fromConfig(value: String?): UpdateSourcePreference? {
            val candidate = value?.trim()?.lowercase(Locale.ROOT)
            // Null, blank or unrecognised strings give null, so choosing a fallback is left to the
            // caller.
            return entries.firstOrNull { it.configValue == candidate }
        }
    }
}
