/*
 * Holds one candidate release that UpdatePolicy filters by channel and URL scheme and ranks by
 * version; construction throws IllegalArgumentException for a blank URL or non-positive size.
 */
package cn.dalrenia.realtime.core.update

/**
 * Normalized update metadata from one update source.
 */
data class UpdateManifest(
    val version: SemanticVersion,
    val downloadUrl: String,
    val digest: Digest?,
    val sizeBytes: Long?,
    val source: UpdateSource,
    val pageUrl: String? = null,
) {
    init {
        require(downloadUrl.isNotBlank()) { "downloadUrl must not be blank" }
        // A null size means unknown and passes; a present size of 0 or -1 fails.
        if (sizeBytes != null) {
            require(sizeBytes > 0) { "sizeBytes must be positive when present" }
        }
    }
}
