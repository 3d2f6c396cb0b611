// Stand-in for the Paper/Bukkit/PlaceholderAPI API, written from RealTime's calls; not the real API.
package org.bukkit;

import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import io.papermc.paper.threadedregions.scheduler.RegionScheduler;
import java.io.File;
import java.util.List;
import org.bukkit.plugin.PluginManager;

/**
 * Declares only a handful of the real Server interface's many methods.
 */
public interface Server {
    PluginManager getPluginManager();

    GlobalRegionScheduler getGlobalRegionScheduler();

    RegionScheduler getRegionScheduler();

    AsyncScheduler getAsyncScheduler();

    World getWorld(String name);

    List<World> getWorlds();

    String getUpdateFolder();

    File getUpdateFolderFile();
}
