package cn.dalrenia.realtime.paper.device

/** Counters describing configured Redstone devices and their output activity. */
data class RedstoneDiagnosticsSnapshot(
    val configuredDevices: Int,
    val enabledDevices: Int,
    val configuredOutputs: Int,
    val outputChecks: Long,
    val unloadedChunkSkips: Long,
    val staleOutputUpdates: Long,
    val invalidOutputBlocks: Long,
    val powerChanges: Long,
    val unchangedOutputs: Long,
    val writeFailures: Long,
    val lecternPlacements: Long = 0,
    val bookWrites: Long = 0,
    val demoBlocksPlaced: Long = 0,
    val demoBlocksCleared: Long = 0
)
