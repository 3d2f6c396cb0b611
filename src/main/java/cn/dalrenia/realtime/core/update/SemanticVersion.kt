/*
 * Parses version strings such as "v1.2-rc.1+b7" into numeric parts plus pre-release identifiers,
 * and orders versions by precedence. Instances come only from parseOrNull, which returns null for
 * malformed text, or from parse, which throws instead. Ordering uses major, minor, patch and
 * pre-release only, so build metadata and the original text never affect it.
 */
package cn.dalrenia.realtime.core.update

import kotlin.comparisons.compareValuesBy

/**
 * Strict subset: MAJOR[.MINOR[.PATCH]][-prerelease][+build].
 * Build metadata is accepted but ignored by precedence.
 */
data class SemanticVersion private constructor(
    val major: Int,
    val minor: Int,
    val patch: Int,
    val preRelease: List<String>,
    private val build: String?,
    private val source: String,
) : Comparable<SemanticVersion> {
    val isPreRelease: Boolean get() = preRelease.isNotEmpty()
    /**
     * Also true when the trimmed input contains SNAPSHOT anywhere, case ignored, so
     * "1.0.0+snapshot" counts even with an empty pre-release list.
     */
    val isSnapshot: Boolean get() =
        preRelease.any { it.equals(SNAPSHOT, ignoreCase = true) } ||
            source.contains(SNAPSHOT, ignoreCase = true)

    /**
     * Drops any v prefix and fills omitted minor and patch with zero, so "v1.2" becomes "1.2.0".
     */
    fun normalized(): String {
        val core = "$major.$minor.$patch"
        val pre = if (preRelease.isEmpty()) "" else "-" + preRelease.joinToString(".")
        val suffix = build?.let { "+$it" } ?: ""
        return core + pre + suffix
    }

    override fun compareTo(other: SemanticVersion): Int {
        compareValuesBy(this, other, SemanticVersion::major, SemanticVersion::minor, SemanticVersion::patch)
            .takeIf { it != 0 }?.let { return it }
        // A version without pre-release ranks above one with it, e.g. 1.0.0 > 1.0.0-rc.1.
        if (preRelease.isEmpty() && other.preRelease.isEmpty()) return 0
        if (preRelease.isEmpty()) return 1
        if (other.preRelease.isEmpty()) return -1
        val min = minOf(preRelease.size, other.preRelease.size)
        for (index in 0 until min) {
            val comparison = compareIdentifier(preRelease[index], other.preRelease[index])
            if (comparison != 0) return comparison
        }
        // When all shared identifiers match, the longer list wins: 1.0.0-alpha < 1.0.0-alpha.1.
        return preRelease.size.compareTo(other.preRelease.size)
    }

    override fun toString(): String = normalized()

    /**
     * Numeric identifiers compare by value, so 2 < 10, and always rank below alphanumeric ones;
     * other pairs compare as plain strings.
     */
    private fun compareIdentifier(left: String, right: String): Int {
        val leftInt = left.toIntOrNull()
        val rightInt = right.toIntOrNull()
        return when {
            leftInt != null && rightInt != null -> leftInt.compareTo(rightInt)
            leftInt != null -> -1
            rightInt != null -> 1
            else -> left.compareTo(right)
        }
    }

    companion object {
        private const val SNAPSHOT = "SNAPSHOT"
        private val IDENTIFIER = Regex("[0-9A-Za-z-]+")

        fun parseOrNull(text: String?): SemanticVersion? {
            val source = text?.trim().orEmpty()
            if (source.isEmpty()) return null
            // Build is cut at the first '+' before pre-release is cut at the first '-', so hyphens
            // inside later identifiers stay intact; "v1.2-rc.1+b7" yields core "1.2", pre-release
            // ["rc", "1"] and build "b7".
            val withoutPrefix = if (source.first().let { it == 'v' || it == 'V' }) source.substring(1) else source
            val buildIndex = withoutPrefix.indexOf('+')
            var main = withoutPrefix
            val build = if (buildIndex >= 0) {
                main = main.substring(0, buildIndex)
                withoutPrefix.substring(buildIndex + 1).also { if (it.isEmpty() || !IDENTIFIER.matches(it)) return null }
            } else null
            var preRelease = emptyList<String>()
            val preIndex = main.indexOf('-')
            if (preIndex >= 0) {
                val pre = main.substring(preIndex + 1)
                if (pre.isEmpty()) return null
                preRelease = pre.split('.')
                if (preRelease.any { it.isEmpty() || !IDENTIFIER.matches(it) }) return null
                main = main.substring(0, preIndex)
            }
            val numbers = main.split('.')
            if (numbers.size !in 1..3) return null
            // Each core part must be all digits and fit an Int; signs and overflowing values like
            // 99999999999 yield null.
            val parsed = numbers.map { part ->
                if (part.isEmpty() || !part.all(Char::isDigit)) return null
                part.toIntOrNull() ?: return null
            }
            return SemanticVersion(
                parsed[0], parsed.getOrElse(1) { 0 }, parsed.getOrElse(2) { 0 },
                preRelease, build, source,
            )
        }

        fun parse(text: String): SemanticVersion =
            parseOrNull(text) ?: throw IllegalArgumentException("Not a semantic version: '$text'")
    }
}
