package cn.dalrenia.realtime.paper.update

import cn.dalrenia.realtime.core.update.Digest
import cn.dalrenia.realtime.core.update.Json
import cn.dalrenia.realtime.core.update.JsonValue
import cn.dalrenia.realtime.core.update.SemanticVersion
import cn.dalrenia.realtime.core.update.UpdateManifest
import cn.dalrenia.realtime.core.update.UpdateSource
import cn.dalrenia.realtime.core.update.array
import cn.dalrenia.realtime.core.update.asArray
import cn.dalrenia.realtime.core.update.asObject
import cn.dalrenia.realtime.core.update.boolean
import cn.dalrenia.realtime.core.update.long
import cn.dalrenia.realtime.core.update.string

/** Reads releases from the GitHub API; drafts and releases without a jar asset are skipped. */
class GitHubUpdateSource(
    private val http: UpdateHttp,
    private val owner: String = DEFAULT_OWNER,
    private val repository: String = DEFAULT_REPOSITORY,
    override val apiBase: String = DEFAULT_API,
) : UpdateManifestSource {
    override val displayName: String = "GitHub"

    override fun fetch(): List<UpdateManifest> = parse(http.getText(releasesUrl()))

    private fun releasesUrl(): String = joinUrl(apiBase, "repos/$owner/$repository/releases")

    companion object {
        const val DEFAULT_OWNER = "ExampleTeam"
        const val DEFAULT_REPOSITORY = "RealTime"
        const val DEFAULT_API = "https://api.github.com"

        // The body must be a top-level JSON array of releases; anything else yields no manifests.
        fun parse(body: String): List<UpdateManifest> {
            val releases = Json.parse(body).asArray() ?: return emptyList()
            return releases.mapNotNull { raw ->
                raw.asObject()?.let(::parseRelease)
            }
        }

        private fun parseRelease(row: JsonValue.Obj): UpdateManifest? {
            if (row.boolean("draft") == true) return null
            // parseOrNull takes a leading v, so the tag "v1.2.0" reads as 1.2.0.
            val version = SemanticVersion.parseOrNull(row.string("tag_name")) ?: return null
            val asset = row.array("assets")?.mapNotNull { it.asObject() }
                ?.firstOrNull { it.string("name")?.endsWith(".jar") == true }
                ?: return null
            val url = asset.string("browser_download_url")?.takeIf { it.isNotBlank() } ?: return null
            return UpdateManifest(
                version = version,
                downloadUrl = url,
                // GitHub publishes the asset digest as "sha256:<hex>"; an absent one gives null.
                digest = Digest.parse(asset.string("digest")),
                sizeBytes = asset.long("size")?.takeIf { it > 0 },
                source = UpdateSource.GITHUB,
                pageUrl = row.string("html_url"),
            )
        }
    }
}
