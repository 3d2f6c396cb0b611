package cn.dalrenia.realtime.paper.command

/**
 * What command tab-completion needs to know about one loaded device, captured as a snapshot so
 * completion stays a pure function of values captured up front.
 */
data class CompletionDevice(
    val name: String,
    val enabled: Boolean,
    val slots: Int,
    /** Slots already bound to a block, so `place` can offer only the unplaced ones. */
    val placedSlots: Set<Int> = emptySet(),
)
