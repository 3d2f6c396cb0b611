/*
 * Models the states of an update check and download as a closed set, so a `when` over UpdateStatus
 * can be exhaustive without an else branch.
 */
package cn.dalrenia.realtime.paper.update

import cn.dalrenia.realtime.core.update.SemanticVersion
import cn.dalrenia.realtime.core.update.UpdateManifest
import java.nio.file.Path
import java.time.Instant

sealed interface UpdateStatus {
    data class Disabled(
        val reason: String,
    ) : UpdateStatus

    data object Idle : UpdateStatus

    data object Checking : UpdateStatus

    data class UpToDate(
        val current: SemanticVersion,
        val checkedAt: Instant,
    ) : UpdateStatus

    data class Available(
        val manifest: UpdateManifest,
        val checkedAt: Instant,
    ) : UpdateStatus

    /**
     * Keeps the manifest next to the saved file path, so the downloaded file stays tied to the
     * version it came from.
     */
    data class Downloaded(
        val manifest: UpdateManifest,
        val file: Path,
        val checkedAt: Instant,
    ) : UpdateStatus

    data class Failed(
        val reason: String,
        val checkedAt: Instant,
    ) : UpdateStatus
}
