// Stand-in for the Paper/Bukkit/PlaceholderAPI API, written from RealTime's calls; not the real API.
package io.papermc.paper.threadedregions.scheduler;

import java.util.function.Consumer;
import org.bukkit.plugin.Plugin;

public interface EntityScheduler {
    /** Null when the entity is gone; retired runs instead of task if it goes before the task runs. */
    ScheduledTask run(Plugin plugin, Consumer<ScheduledTask> task, Runnable retired);

    ScheduledTask runAtFixedRate(
        Plugin plugin, Consumer<ScheduledTask> task, Runnable retired, long initialDelayTicks, long periodTicks);
}
