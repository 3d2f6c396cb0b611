/*
 * Keeps a concurrent set of live TaskHandles. register adds a handle whose release callback
 * removes it from the set, and cancelAll cancels every handle present at that moment.
 */
package cn.dalrenia.realtime.paper.scheduler

import io.papermc.paper.threadedregions.scheduler.ScheduledTask

import java.util.concurrent.ConcurrentHashMap

/**
 * Tracks active Paper/Folia tasks so they can all be cancelled at once.
 */
public class TaskRegistry {
    private val handles = ConcurrentHashMap.newKeySet<TaskHandle>()

    public val activeTaskCount: Int
        get() = handles.size

    internal fun register(scheduledTask: ScheduledTask): TaskHandle {
        val handle = TaskHandle(scheduledTask, this::remove)
        handles.add(handle)
        return handle
    }

    public fun cancelAll(): Int {
        // The set is copied first because each cancel removes its handle from the set during the
        // loop. The copy's size is the count that cancelAll returns.
        val snapshot = handles.toList()
        snapshot.forEach(TaskHandle::cancel)
        return snapshot.size
    }

    private fun remove(handle: TaskHandle) {
        handles.remove(handle)
    }
}
