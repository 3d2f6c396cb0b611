/*
 * Fetches the project's version list from the Hangar HTTP API and turns each row of its result
 * array into an UpdateManifest. fetch builds the versions URL from apiBase, the slug and the
 * limit, reads the body through UpdateHttp, and hands the text to the companion parse, which can
 * also be called directly on a body.
 */
package cn.dalrenia.realtime.paper.update

import cn.dalrenia.realtime.core.update.Digest
import cn.dalrenia.realtime.core.update.DigestAlgorithm
import cn.dalrenia.realtime.core.update.Json
import cn.dalrenia.realtime.core.update.JsonValue
import cn.dalrenia.realtime.core.update.SemanticVersion
import cn.dalrenia.realtime.core.update.UpdateManifest
import cn.dalrenia.realtime.core.update.UpdateSource
import cn.dalrenia.realtime.core.update.array
import cn.dalrenia.realtime.core.update.asObject
import cn.dalrenia.realtime.core.update.long
import cn.dalrenia.realtime.core.update.obj
import cn.dalrenia.realtime.core.update.string

/** Reads plugin versions from the Hangar API; rows that cannot be parsed are skipped. */
class HangarUpdateSource(
    private val http: UpdateHttp,
    private val projectSlug: String = DEFAULT_SLUG,
    override val apiBase: String = DEFAULT_API,
    private val limit: Int = 20,
) : UpdateManifestSource {
    override val displayName: String = "Hangar"

    override fun fetch(): List<UpdateManifest> = parse(http.getText(versionsUrl()))

    /**
     * The limit query parameter caps how many version rows are requested, 20 by default.
     */
    private fun versionsUrl(): String = joinUrl(
        apiBase,
        "api/v1/projects/$projectSlug/versions?limit=$limit",
    )

    companion object {
        const val DEFAULT_SLUG = "RealTime"
        const val DEFAULT_API = "https://hangar.papermc.io"

        // A top-level value that is not an object, or an object with no result array, gives an
        // empty list instead of an error, and array entries that are not objects are dropped.
        fun parse(body: String, source: UpdateSource = UpdateSource.HANGAR): List<UpdateManifest> {
            val root = Json.parse(body).asObject() ?: return emptyList()
            return root.array("result")?.mapNotNull { raw ->
                raw.asObject()?.let { parseVersion(it, source) }
            } ?: emptyList()
        }

        private fun parseVersion(row: JsonValue.Obj, source: UpdateSource): UpdateManifest? {
            // A row is kept only if its name parses as a semantic version and it has a PAPER
            // download with a non-blank downloadUrl; the hash and size are optional.
            val version = SemanticVersion.parseOrNull(row.string("name")) ?: return null
            val paper = row.obj("downloads")?.obj("PAPER") ?: return null
            val url = paper.string("downloadUrl")?.takeIf { it.isNotBlank() } ?: return null
            val digest = Digest.parse(paper.obj("fileInfo")?.string("sha256Hash"), DigestAlgorithm.SHA256)
            // A size of 0 or less is treated as unknown, so sizeBytes 0 becomes null.
            val size = paper.obj("fileInfo")?.long("sizeBytes")?.takeIf { it > 0 }
            return UpdateManifest(
                version = version,
                downloadUrl = url,
                digest = digest,
                sizeBytes = size,
                source = source,
                pageUrl = "https://hangar.papermc.io/ExampleTeam/RealTime",
            )
        }
    }
}
