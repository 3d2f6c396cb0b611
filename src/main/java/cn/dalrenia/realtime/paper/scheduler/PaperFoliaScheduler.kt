/*
 * Wraps Folia's global, region and entity schedulers and records every scheduled task in a
 * TaskRegistry as a TaskHandle. One-shot tasks release their handle when they finish, and entity
 * tasks also release it when the entity retires. Because of this, activeTaskCount counts only live
 * tasks, and cancelAll stops whatever is still pending. A callback can run before register
 * returns, so each one-shot or entity path shares an AtomicReference and a flag with the caller.
 * The callback releases through the reference if it is already set; otherwise the caller sees the
 * flag after registering and releases the handle itself.
 */
package cn.dalrenia.realtime.paper.scheduler

import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler
import io.papermc.paper.threadedregions.scheduler.RegionScheduler
import io.papermc.paper.threadedregions.scheduler.ScheduledTask

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import java.util.function.Consumer

import org.bukkit.Location
import org.bukkit.entity.Entity
import org.bukkit.plugin.Plugin

/**
 * Thin adapter over Paper/Folia scheduler APIs; the caller supplies the
 * scheduler implementations.
 */
public class PaperFoliaScheduler(
    private val plugin: Plugin,
    private val globalScheduler: GlobalRegionScheduler,
    private val regionScheduler: RegionScheduler,
    private val registry: TaskRegistry = TaskRegistry(),
) {
    /**
     * Counts handles not yet released: one-shot tasks that have not finished, plus repeating tasks
     * that have not been cancelled or retired.
     */
    public val activeTaskCount: Int
        get() = registry.activeTaskCount

    public fun runGlobal(action: () -> Unit): TaskHandle =
        registerOneShot(
            schedule = { callback -> globalScheduler.run(plugin, callback) },
            action = action,
        )

    public fun repeatGlobal(
        initialDelayTicks: Long,
        periodTicks: Long,
        action: () -> Unit,
    ): TaskHandle {
        // A delay or period of 0 or less throws IllegalArgumentException before anything is
        // scheduled or registered.
        requireValidPeriod(initialDelayTicks, periodTicks)
        val task = globalScheduler.runAtFixedRate(
            plugin,
            { repeatedTask -> action() },
            initialDelayTicks,
            periodTicks,
        )
        // Nothing in the callback releases this handle, so it stays counted until cancel() or
        // cancelAll() is called.
        return registry.register(task)
    }

    public fun runRegion(location: Location, action: (Location) -> Unit): TaskHandle {
        // The Location is cloned so that later changes to the caller's Location cannot move the
        // task or change what the action receives.
        val target = location.clone()
        return registerOneShot(
            schedule = { callback -> regionScheduler.run(plugin, target, callback) },
            action = { action(target) },
        )
    }

    public fun repeatRegion(
        location: Location,
        initialDelayTicks: Long,
        periodTicks: Long,
        action: (Location) -> Unit,
    ): TaskHandle {
        requireValidPeriod(initialDelayTicks, periodTicks)
        val target = location.clone()
        val task = regionScheduler.runAtFixedRate(
            plugin,
            target,
            { repeatedTask -> action(target) },
            initialDelayTicks,
            periodTicks,
        )
        return registry.register(task)
    }

    /**
     * Returns null when the entity scheduler refuses the task because the entity has already been
     * removed. The second lambda is the retired callback, which runs instead of the action if the
     * entity goes away first.
     */
    public fun runEntity(
        entity: Entity,
        action: (Entity) -> Unit,
        retired: () -> Unit,
    ): TaskHandle? {
        val handleReference = AtomicReference<TaskHandle>()
        val terminal = AtomicBoolean(false)
        val task = entity.scheduler.run(
            plugin,
            { scheduledTask ->
                try {
                    action(entity)
                } finally {
                    terminal.set(true)
                    handleReference.get()?.release()
                }
            },
            {
                terminal.set(true)
                handleReference.get()?.release()
                retired()
            },
        ) ?: return null

        val handle = registry.register(task)
        handleReference.set(handle)
        // Here the callback finished before handleReference was set, so it could not release the
        // handle. Releasing from both sides is harmless because release acts only once.
        if (terminal.get()) {
            handle.release()
        }
        return handle
    }

    public fun repeatEntity(
        entity: Entity,
        initialDelayTicks: Long,
        periodTicks: Long,
        action: (Entity) -> Unit,
        retired: () -> Unit,
    ): TaskHandle? {
        requireValidPeriod(initialDelayTicks, periodTicks)
        val handleReference = AtomicReference<TaskHandle>()
        // Only the retired path sets this flag. Each repeated run of the action leaves the handle
        // registered.
        val retiredBeforeRegistration = AtomicBoolean(false)
        val task = entity.scheduler.runAtFixedRate(
            plugin,
            { scheduledTask -> action(entity) },
            {
                retiredBeforeRegistration.set(true)
                handleReference.get()?.release()
                retired()
            },
            initialDelayTicks,
            periodTicks,
        ) ?: return null

        val handle = registry.register(task)
        handleReference.set(handle)
        if (retiredBeforeRegistration.get()) {
            handle.release()
        }
        return handle
    }

    /**
     * Returns how many tasks were tracked when the call started.
     */
    public fun cancelAll(): Int = registry.cancelAll()

    /**
     * The schedule function receives the wrapping Consumer and must return the ScheduledTask it
     * created. Its finally block releases the handle even if the action throws.
     */
    private fun registerOneShot(
        schedule: (Consumer<ScheduledTask>) -> ScheduledTask,
        action: () -> Unit,
    ): TaskHandle {
        val handleReference = AtomicReference<TaskHandle>()
        val completed = AtomicBoolean(false)
        val scheduledTask = schedule(
            Consumer<ScheduledTask> {
                try {
                    action()
                } finally {
                    completed.set(true)
                    handleReference.get()?.release()
                }
            },
        )

        val handle = registry.register(scheduledTask)
        handleReference.set(handle)
        if (completed.get()) {
            handle.release()
        }
        return handle
    }

    /**
     * Both values must be at least 1; for example, initialDelayTicks = 0 fails with
     * "initialDelayTicks must be at least 1".
     */
    private fun requireValidPeriod(initialDelayTicks: Long, periodTicks: Long) {
        require(initialDelayTicks >= 1) {
            "initialDelayTicks must be at least 1"
        }
        require(periodTicks >= 1) {
            "periodTicks must be at least 1"
        }
    }
}
