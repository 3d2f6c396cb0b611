package cn.dalrenia.realtime.paper.update

import cn.dalrenia.realtime.core.update.Digest
import java.nio.file.Path

/** A downloaded update file with its version, size and digest. */
data class InstalledUpdate(
    val file: Path,
    val version: String,
    val bytes: Long,
    val digest: Digest,
)
