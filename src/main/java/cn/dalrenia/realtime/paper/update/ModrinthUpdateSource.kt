/*
 * Fetches the project's published versions from the Modrinth v2 API and maps each one into an
 * UpdateManifest. fetch joins apiBase with the project version path, reads the body through
 * UpdateHttp and passes it to parse. There the top-level JSON value must be an array rather than
 * an object. Each row is reduced to one chosen file, whose URL, SHA-512 hash and size become the
 * manifest fields.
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
import cn.dalrenia.realtime.core.update.asArray
import cn.dalrenia.realtime.core.update.asObject
import cn.dalrenia.realtime.core.update.boolean
import cn.dalrenia.realtime.core.update.long
import cn.dalrenia.realtime.core.update.obj
import cn.dalrenia.realtime.core.update.string

/** Reads plugin versions from the Modrinth API; files carry SHA-512 hashes. */
class ModrinthUpdateSource(
    private val http: UpdateHttp,
    private val projectId: String = DEFAULT_PROJECT_ID,
    override val apiBase: String = DEFAULT_API,
) : UpdateManifestSource {
    override val displayName: String = "Modrinth"

    override fun fetch(): List<UpdateManifest> = parse(http.getText(versionsUrl()))

    private fun versionsUrl(): String = joinUrl(apiBase, "v2/project/$projectId/version")

    companion object {
        const val DEFAULT_PROJECT_ID = "pRGtDpaD"
        const val DEFAULT_API = "https://api.modrinth.com"

        fun parse(body: String): List<UpdateManifest> {
            val versions = Json.parse(body).asArray() ?: return emptyList()
            // Entries that are not objects, or that parseVersion rejects, are dropped, so an array
            // of only malformed rows yields an empty list.
            return versions.mapNotNull { raw ->
                raw.asObject()?.let(::parseVersion)
            }
        }

        private fun parseVersion(row: JsonValue.Obj): UpdateManifest? {
            // The row's version_number, not its display name, decides the version, and a row whose
            // version_number does not parse is skipped.
            val version = SemanticVersion.parseOrNull(row.string("version_number")) ?: return null
            // A row with no files array is skipped. With files [A, B flagged primary], B is used;
            // with none flagged, A is used. An empty array, or one holding no objects, also skips
            // the row.
            val files = row.array("files") ?: return null
            // Prefer the file flagged as primary, otherwise the first file.
            val primary = files.mapNotNull { it.asObject() }
                .firstOrNull { it.boolean("primary") == true }
                ?: files.mapNotNull { it.asObject() }.firstOrNull()
                ?: return null
            val url = primary.string("url")?.takeIf { it.isNotBlank() } ?: return null
            // A missing hashes object or a missing sha512 key leaves digest null.
            val digest = primary.obj("hashes")?.string("sha512")
                ?.let { Digest.of(DigestAlgorithm.SHA512, it) }
            // A size of 0 or a negative size gives sizeBytes null.
            val size = primary.long("size")?.takeIf { it > 0 }
            return UpdateManifest(
                version = version,
                downloadUrl = url,
                digest = digest,
                sizeBytes = size,
                source = UpdateSource.MODRINTH,
                pageUrl = "https://modrinth.com/plugin/realtimesignal",
            )
        }
    }
}
