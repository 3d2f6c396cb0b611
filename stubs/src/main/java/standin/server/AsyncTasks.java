// Stand-in for a Paper server (the host that loads RealTime), written from RealTime's calls; not the real server.
package standin.server;

import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import io.papermc.paper.threadedregions.scheduler.ScheduledTask;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import org.bukkit.plugin.Plugin;

/** Async tasks on a small pool of daemon threads; delays and periods in their own time unit. */
final class AsyncTasks implements AsyncScheduler {
    private final ScheduledExecutorService pool = Executors.newScheduledThreadPool(2, runnable -> {
        Thread thread = new Thread(runnable, "StandIn async");
        thread.setDaemon(true);
        return thread;
    });
    private final List<Task> tasks = new CopyOnWriteArrayList<>();
    private final Consumer<Throwable> onError;

    AsyncTasks(Consumer<Throwable> onError) {
        this.onError = onError;
    }

    @Override
    public ScheduledTask runNow(Plugin plugin, Consumer<ScheduledTask> task) {
        Task handle = new Task(plugin);
        handle.future = pool.submit(() -> {
            handle.run(task);
            tasks.remove(handle);
        });
        return handle;
    }

    @Override
    public ScheduledTask runAtFixedRate(
        Plugin plugin, Consumer<ScheduledTask> task, long initialDelay, long period, TimeUnit unit) {
        Task handle = new Task(plugin);
        handle.future = pool.scheduleAtFixedRate(() -> handle.run(task), initialDelay, period, unit);
        return handle;
    }

    void cancel(Plugin plugin) {
        tasks.stream().filter(task -> task.plugin == plugin).forEach(Task::cancel);
    }

    /** Interrupts the pool and waits a while for running tasks, as a server does at shutdown. */
    void shutdown() {
        pool.shutdownNow();
        try {
            pool.awaitTermination(10, TimeUnit.SECONDS);
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
        }
    }

    private final class Task implements ScheduledTask {
        private final Plugin plugin;
        private volatile Future<?> future;

        Task(Plugin plugin) {
            this.plugin = plugin;
            tasks.add(this);
        }

        void run(Consumer<ScheduledTask> action) {
            try {
                action.accept(this);
            } catch (Throwable error) {
                onError.accept(error);
            }
        }

        @Override
        public CancelledState cancel() {
            tasks.remove(this);
            if (future.isCancelled()) {
                return CancelledState.CANCELLED_ALREADY;
            }
            // A task in the middle of its run still gets true from cancel(false), so this answers
            // CANCELLED_BY_CALLER where Paper answers RUNNING, or NEXT_RUNS_CANCELLED for a
            // repeating task.
            return future.cancel(false) ? CancelledState.CANCELLED_BY_CALLER : CancelledState.ALREADY_EXECUTED;
        }

        @Override
        public boolean isCancelled() {
            return future.isCancelled();
        }
    }
}
