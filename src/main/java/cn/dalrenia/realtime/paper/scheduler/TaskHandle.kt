/*
 * Wraps a ScheduledTask so it can be cancelled and taken out of its registry. The released flag
 * flips only once, so onReleased runs at most one time however many paths call release.
 */
package cn.dalrenia.realtime.paper.scheduler

import io.papermc.paper.threadedregions.scheduler.ScheduledTask

import java.util.concurrent.atomic.AtomicBoolean

public class TaskHandle internal constructor(
    private val scheduledTask: ScheduledTask,
    private val onReleased: (TaskHandle) -> Unit,
) {
    private val released = AtomicBoolean(false)

    public val isCancelled: Boolean
        get() = scheduledTask.isCancelled

    /**
     * Cancels the task first, then releases the handle. The returned state is passed through from
     * the scheduler unchanged.
     */
    public fun cancel(): ScheduledTask.CancelledState {
        val result = scheduledTask.cancel()
        release()
        return result
    }

    internal fun release() {
        if (released.compareAndSet(false, true)) {
            onReleased(this)
        }
    }
}
