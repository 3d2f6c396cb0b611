// Stand-in for the Paper/Bukkit/PlaceholderAPI API, written from RealTime's calls; not the real API.
package org.bukkit.entity;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;

public interface Entity {
    EntityScheduler getScheduler();
}
