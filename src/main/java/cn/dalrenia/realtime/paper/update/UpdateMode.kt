/*
 * Maps a configured update-mode string to one of two modes, matching after trimming and
 * lowercasing.
 */
package cn.dalrenia.realtime.paper.update

import java.util.Locale

enum class UpdateMode(
    val configValue: String,
) {
    NOTIFY("notify"),
    DOWNLOAD("download"),
    ;

    companion object {
        fun fromConfig(value: String?): UpdateMode? {
            val candidate = value?.trim()?.lowercase(Locale.ROOT)
            // Null or unrecognised input gives null.
            return entries.firstOrNull { it.configValue == candidate }
        }
    }
}
