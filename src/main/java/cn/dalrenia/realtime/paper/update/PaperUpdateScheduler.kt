/*
 * Adapts UpdateScheduler to Paper's AsyncScheduler, running one-off and repeating update work
 * asynchronously under this plugin.
 */
package cn.dalrenia.realtime.paper.update

import io.papermc.paper.threadedregions.scheduler.AsyncScheduler
import org.bukkit.plugin.Plugin
import java.time.Duration
import java.util.concurrent.TimeUnit

class PaperUpdateScheduler(
    private val plugin: Plugin,
    private val asyncScheduler: AsyncScheduler,
) : UpdateScheduler {
    override fun submit(action: () -> Unit) {
        asyncScheduler.runNow(plugin) { action() }
    }

    /**
     * Durations are converted to whole milliseconds, and closing the returned handle cancels the
     * repeating task.
     */
    override fun repeat(initialDelay: Duration, period: Duration, action: () -> Unit): AutoCloseable {
        val task = asyncScheduler.runAtFixedRate(
            plugin,
            { action() },
            initialDelay.toMillis(),
            period.toMillis(),
            TimeUnit.MILLISECONDS,
        )
        return AutoCloseable { task.cancel() }
    }
}
