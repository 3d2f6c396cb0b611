/*
 * Result of an update action: a finished status check, an installed file with its version and byte
 * count, or a refusal with a reason.
 */
package cn.dalrenia.realtime.paper.update

import cn.dalrenia.realtime.core.update.SemanticVersion
import java.nio.file.Path

sealed interface UpdateOutcome {
    data class Checked(
        val status: UpdateStatus,
    ) : UpdateOutcome

    data class Installed(
        val file: Path,
        val version: SemanticVersion,
        val bytes: Long,
    ) : UpdateOutcome

    data class Refused(
        val reason: String,
    ) : UpdateOutcome
}
