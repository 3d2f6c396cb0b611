/*
 * Every read and change runs under one shared lock. Each change reads the current state, builds a
 * new RuntimeState copy, persists a snapshot of devices and jobs, and then swaps the state in.
 * Because persisting comes first, a throwing store leaves the in-memory state unchanged. retry
 * also calls requestCleanup after the swap, still inside the lock.
 */
package cn.dalrenia.realtime.paper.device

import cn.dalrenia.realtime.paper.command.RuntimeState
import java.util.UUID

/** 在状态锁内读取、修改并持久化清理任务的阻塞实现。 */
class DeviceCleanupAdministrationService(
    private val stateLock: Any,
    private val stateProvider: () -> RuntimeState,
    private val persistStore: (DeviceStoreSnapshot) -> Unit,
    private val replaceState: (RuntimeState) -> Unit,
    private val requestCleanup: () -> Unit
) : DeviceCleanupAdministration {
    override fun list(): List<DeviceCleanupJob> = synchronized(stateLock) {
        stateProvider().cleanupJobs.toList()
    }

    override fun retry(jobId: UUID): DeviceCleanupJob = synchronized(stateLock) {
        val current = stateProvider()
        val job = current.cleanupJobs.firstOrNull { it.id == jobId }
            ?: throw DeviceCleanupJobNotFoundException(jobId)
        // Retry is refused unless at least one output or demo block is NEEDS_ATTENTION, since
        // otherwise nothing would be re-queued.
        if (job.outputs.none { it.status == DeviceCleanupStatus.NEEDS_ATTENTION }
            && job.display.none { it.status == DeviceCleanupStatus.NEEDS_ATTENTION }) {
            throw DeviceCleanupJobHasNoAttentionOutputsException(jobId)
        }
        val retried = job.copy(
            outputs = job.outputs.map {
                if (it.status == DeviceCleanupStatus.NEEDS_ATTENTION) DeviceCleanupOutput(it.output) else it
            },
            display = job.display.map {
                // Building from the block alone restores the default PENDING status with a null
                // detail, which the demo's init check requires.
                if (it.status == DeviceCleanupStatus.NEEDS_ATTENTION) DeviceCleanupDemo(it.block) else it
            }
        )
        val updated = current.copy(cleanupJobs = current.cleanupJobs.map {
            if (it.id == jobId) retried else it
        })
        // The snapshot is written before the state is replaced, so a failed write aborts the
        // change.
        persistStore(DeviceStoreSnapshot(updated.devices, updated.cleanupJobs))
        replaceState(updated)
        requestCleanup()
        retried
    }

    override fun dismiss(jobId: UUID): DeviceCleanupJob = synchronized(stateLock) {
        val current = stateProvider()
        val job = current.cleanupJobs.firstOrNull { it.id == jobId }
            ?: throw DeviceCleanupJobNotFoundException(jobId)
        // A job can be dismissed only when no output or demo block is still PENDING.
        if (job.outputs.any { it.status == DeviceCleanupStatus.PENDING }
            || job.display.any { it.status == DeviceCleanupStatus.PENDING }) {
            throw DeviceCleanupJobHasPendingOutputsException(jobId)
        }
        val updated = current.copy(cleanupJobs = current.cleanupJobs.filterNot { it.id == jobId })
        persistStore(DeviceStoreSnapshot(updated.devices, updated.cleanupJobs))
        replaceState(updated)
        job
    }
}
