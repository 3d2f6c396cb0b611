/*
 * Abstracts running update work once or on a repeating schedule; repeat returns a closeable
 * handle.
 */
package cn.dalrenia.realtime.paper.update

import java.time.Duration

interface UpdateScheduler {
    fun submit(action: () -> Unit)

    fun repeat(
        initialDelay: Duration,
        period: Duration,
        action: () -> Unit,
    ): AutoCloseable
}
