// Stand-in for the Paper/Bukkit/PlaceholderAPI API, written from RealTime's calls; not the real API.
package io.papermc.paper.threadedregions.scheduler;

import java.util.function.Consumer;
import org.bukkit.Location;
import org.bukkit.plugin.Plugin;

public interface RegionScheduler {
    ScheduledTask run(Plugin plugin, Location location, Consumer<ScheduledTask> task);

    ScheduledTask runAtFixedRate(
        Plugin plugin, Location location, Consumer<ScheduledTask> task, long initialDelayTicks, long periodTicks);
}
