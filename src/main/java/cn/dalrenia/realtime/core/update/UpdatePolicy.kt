package cn.dalrenia.realtime.core.update

import java.util.Locale

/**
 * Pure decision rules applied to candidates read from a source.
 *
 * Every candidate must satisfy these rules before it is allowed to
 * compare against the current version:
 *
 *  1. The channel [UpdateChannel.accepts] it.
 *  2. Its download URL uses https (loopback http:// is tolerated only for
 *     `127.0.0.1`, `[::1]`, `localhost`).
 *  3. Among the remaining candidates, the highest version wins.
 */
object UpdatePolicy {
    fun decide(
        current: SemanticVersion,
        candidates: List<UpdateManifest>,
        channel: UpdateChannel,
    ): UpdateDecision {
        // Filtering runs before picking the maximum, so a higher version on a rejected channel or
        // transport can never win.
        val usable = candidates.filter { candidate ->
            channel.accepts(candidate.version) && isTransportAcceptable(candidate.downloadUrl)
        }
        val best = usable.maxByOrNull { it.version } ?: return UpdateDecision.NoCandidate
        // A best version equal to current yields UpToDate rather than Available.
        return if (best.version > current) UpdateDecision.Available(best, current)
        else UpdateDecision.UpToDate(current)
    }

    private fun isTransportAcceptable(url: String): Boolean {
        val normalized = url.lowercase(Locale.ROOT)
        if (normalized.startsWith("https://")) return true
        if (!normalized.startsWith("http://")) return false
        return LOOPBACK_HTTP.any { normalized.startsWith(it) }
    }

    private val LOOPBACK_HTTP = listOf(
        "http://127.0.0.1:",
        "http://127.0.0.1/",
        "http://[::1]:",
        "http://[::1]/",
        "http://localhost:",
        "http://localhost/",
    )
}
