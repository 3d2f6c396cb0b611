/*
 * Holds the update checker's settings as an immutable value with defaults, and rejects invalid
 * values at construction, so any built instance already meets its bounds. The init block checks
 * the interval, download cap, host list and optional API base against limits from the companion
 * object. The lower-cased host set is derived from the host list by default.
 */
package cn.dalrenia.realtime.paper.update

import cn.dalrenia.realtime.core.update.UpdateChannel
import java.net.URI
import java.time.Duration

data class UpdateConfiguration(
    val enabled: Boolean = true,
    val mode: UpdateMode = UpdateMode.NOTIFY,
    val channel: UpdateChannel = UpdateChannel.RELEASE,
    val checkInterval: Duration = Duration.ofHours(DEFAULT_INTERVAL_HOURS),
    val source: UpdateSourcePreference = UpdateSourcePreference.AUTO,
    val notifyConsole: Boolean = true,
    val notifyPlayers: Boolean = true,
    val skipDevBuilds: Boolean = true,
    val maxDownloadBytes: Long = DEFAULT_MAX_DOWNLOAD_BYTES,
    val allowInsecureHttp: Boolean = false,
    val apiBaseOverride: String? = null,
    val allowedHosts: List<String> = DEFAULT_ALLOWED_HOSTS,
    // Lower-cased copy of the allowed hosts for case-insensitive lookups
    val allowedHostSet: Set<String> = allowedHosts.map { it.lowercase() }.toSet(),
) {
    // True only when updates are enabled and dev builds are not skipped, so with the defaults it
    // is false.
    val checksDevelopmentBuilds: Boolean
        get() = enabled && !skipDevBuilds

    init {
        require(checkInterval >= MIN_INTERVAL) { "check interval must be at least $MIN_INTERVAL" }
        // The bounds are inclusive: 65,536 bytes up to 134,217,728 (128 MiB), and the default of
        // 16 MiB is 16,777,216 bytes.
        require(maxDownloadBytes in MIN_DOWNLOAD_BYTES..MAX_DOWNLOAD_BYTES) {
            "max download size must be between $MIN_DOWNLOAD_BYTES and $MAX_DOWNLOAD_BYTES bytes"
        }
        require(allowedHosts.isNotEmpty()) { "at least one allowed host is required" }
        apiBaseOverride?.let {
            // A malformed string makes URI throw, and runCatching turns that into null, so it
            // fails the same require as a relative URI with no scheme or host.
            val uri = runCatching { URI(it) }.getOrNull()
            require(uri != null && uri.scheme != null && uri.host != null) {
                "api base override must be an absolute URI"
            }
        }
    }

    companion object {
        const val DEFAULT_INTERVAL_HOURS = 6L
        const val MIN_INTERVAL_HOURS = 1L
        const val MAX_INTERVAL_HOURS = 168L
        const val DEFAULT_MAX_DOWNLOAD_MB = 16L
        const val MAX_DOWNLOAD_MB = 128L
        const val DEFAULT_MAX_DOWNLOAD_BYTES = DEFAULT_MAX_DOWNLOAD_MB * 1024L * 1024L
        const val MIN_DOWNLOAD_BYTES = 64L * 1024L
        const val MAX_DOWNLOAD_BYTES = MAX_DOWNLOAD_MB * 1024L * 1024L
        val MIN_INTERVAL: Duration = Duration.ofHours(MIN_INTERVAL_HOURS)
        val DEFAULT_ALLOWED_HOSTS = listOf(
            "hangar.papermc.io", "hangarcdn.papermc.io",
            "api.github.com", "github.com", "objects.githubusercontent.com",
            "api.modrinth.com", "cdn.modrinth.com",
        )
    }
}
