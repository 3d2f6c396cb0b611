package cn.dalrenia.realtime.core.update

/**
 * Result of comparing the installed version against the published candidates.
 */
sealed interface UpdateDecision {
    /** A newer acceptable version exists. */
    data class Available(
        val manifest: UpdateManifest,
        val current: SemanticVersion,
    ) : UpdateDecision

    /** Already on the newest acceptable version for the configured channel. */
    data class UpToDate(val current: SemanticVersion) : UpdateDecision

    /** No acceptable candidate survived filtering. */
    data object NoCandidate : UpdateDecision
}
