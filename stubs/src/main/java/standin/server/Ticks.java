// Stand-in for a Paper server (the host that loads RealTime), written from RealTime's calls; not the real server.
package standin.server;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import io.papermc.paper.threadedregions.scheduler.RegionScheduler;
import io.papermc.paper.threadedregions.scheduler.ScheduledTask;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import org.bukkit.Location;
import org.bukkit.plugin.Plugin;

/**
 * The main thread's task list: global, region and entity tasks all run here, as on a Paper server
 * without regions. Delays and periods count in ticks; a one-shot task runs on the next tick.
 */
final class Ticks implements GlobalRegionScheduler, RegionScheduler, EntityScheduler {
    private final List<Task> tasks = new CopyOnWriteArrayList<>();
    private final Consumer<Throwable> onError;
    private volatile long current;

    Ticks(Consumer<Throwable> onError) {
        this.onError = onError;
    }

    void tick() {
        current++;
        for (Task task : tasks) {
            if (task.cancelled || task.due > current) {
                continue;
            }
            if (task.period > 0) {
                task.due += task.period;
            } else {
                task.executed = true;
                tasks.remove(task);
            }
            try {
                task.action.accept(task);
            } catch (Throwable error) {
                onError.accept(error);
            }
        }
    }

    void cancel(Plugin plugin) {
        tasks.stream().filter(task -> task.plugin == plugin).forEach(Task::cancel);
    }

    private Task schedule(Plugin plugin, Consumer<ScheduledTask> action, long delay, long period) {
        Task task = new Task(plugin, action, current + Math.max(1, delay), period);
        tasks.add(task);
        return task;
    }

    @Override
    public ScheduledTask run(Plugin plugin, Consumer<ScheduledTask> task) {
        return schedule(plugin, task, 1, 0);
    }

    @Override
    public ScheduledTask runAtFixedRate(Plugin plugin, Consumer<ScheduledTask> task, long initialDelayTicks, long periodTicks) {
        // Delays and periods under one are raised to one here, whereas Paper throws
        // IllegalArgumentException for either.
        return schedule(plugin, task, initialDelayTicks, Math.max(1, periodTicks));
    }

    @Override
    public ScheduledTask run(Plugin plugin, Location location, Consumer<ScheduledTask> task) {
        return run(plugin, task);
    }

    @Override
    public ScheduledTask runAtFixedRate(
        Plugin plugin, Location location, Consumer<ScheduledTask> task, long initialDelayTicks, long periodTicks) {
        return runAtFixedRate(plugin, task, initialDelayTicks, periodTicks);
    }

    /** Players never leave a stand-in world, so retired never runs. */
    @Override
    public ScheduledTask run(Plugin plugin, Consumer<ScheduledTask> task, Runnable retired) {
        return run(plugin, task);
    }

    @Override
    public ScheduledTask runAtFixedRate(
        Plugin plugin, Consumer<ScheduledTask> task, Runnable retired, long initialDelayTicks, long periodTicks) {
        return runAtFixedRate(plugin, task, initialDelayTicks, periodTicks);
    }

    private final class Task implements ScheduledTask {
        private final Plugin plugin;
        private final Consumer<ScheduledTask> action;
        private final long period;
        private long due;
        private volatile boolean cancelled;
        private volatile boolean executed;

        Task(Plugin plugin, Consumer<ScheduledTask> action, long due, long period) {
            this.plugin = plugin;
            this.action = action;
            this.due = due;
            this.period = period;
        }

        @Override
        public CancelledState cancel() {
            // A task that cancels itself from inside its own run gets ALREADY_EXECUTED if it is
            // one-shot, or CANCELLED_BY_CALLER if it repeats, where Paper answers RUNNING or
            // NEXT_RUNS_CANCELLED.
            if (executed) {
                return CancelledState.ALREADY_EXECUTED;
            }
            if (cancelled) {
                return CancelledState.CANCELLED_ALREADY;
            }
            cancelled = true;
            tasks.remove(this);
            return CancelledState.CANCELLED_BY_CALLER;
        }

        @Override
        public boolean isCancelled() {
            return cancelled;
        }
    }
}
