/*
 * Defines the single-method contract for installing an update manifest into an update folder,
 * bounded by a byte limit, and returning the installed result.
 */
package cn.dalrenia.realtime.paper.update

import cn.dalrenia.realtime.core.update.UpdateManifest
import java.io.IOException
import java.net.URISyntaxException
import java.nio.file.Path
import java.security.NoSuchAlgorithmException

fun interface UpdateDownloader {
    @Throws(IOException::class, URISyntaxException::class, NoSuchAlgorithmException::class)
    fun install(manifest: UpdateManifest, updateFolder: Path, maxBytes: Long): InstalledUpdate
}
