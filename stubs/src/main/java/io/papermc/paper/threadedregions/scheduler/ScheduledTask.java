// Stand-in for the Paper/Bukkit/PlaceholderAPI API, written from RealTime's calls; not the real API.
package io.papermc.paper.threadedregions.scheduler;

public interface ScheduledTask {
    CancelledState cancel();

    boolean isCancelled();

    enum CancelledState {
        CANCELLED_BY_CALLER,
        CANCELLED_ALREADY,
        ALREADY_EXECUTED,
    }
}
