/*
 * Maps a configured update channel name to a rule for which versions may be offered.
 */
package cn.dalrenia.realtime.core.update

enum class UpdateChannel(val configValue: String) {
    RELEASE("release"),
    ANY("any");

    fun accepts(version: SemanticVersion): Boolean = when (this) {
        RELEASE -> !version.isPreRelease
        ANY -> true
    }

    companion object {
        /**
         * Trims and lowercases input; null or unknown names give null.
         */
        fun fromConfig(value: String?): UpdateChannel? {
            val normalized = value?.trim()?.lowercase().orEmpty()
            return entries.firstOrNull { it.configValue == normalized }
        }
    }
}
