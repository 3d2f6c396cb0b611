/*
 * Retires a disabled device by dropping it from the runtime state and queuing a cleanup job for
 * it, all under one shared lock. The new snapshot is persisted before the in-memory state is
 * replaced, and cleanup is requested only after both have happened.
 */
package cn.dalrenia.realtime.paper.device

import cn.dalrenia.realtime.paper.command.RuntimeState
import java.util.UUID

class DeviceRetirementService(
    private val stateLock: Any,
    private val stateProvider: () -> RuntimeState,
    private val persistStore: (DeviceStoreSnapshot) -> Unit,
    private val replaceState: (RuntimeState) -> Unit,
    private val requestCleanup: () -> Unit,
) : DeviceRetirementAdministration {

    override fun retire(id: UUID): DeviceCleanupJob = retire(id, null)

    fun retire(id: UUID, worldId: UUID?): DeviceCleanupJob {
        // Holding stateLock across the read, persist and replace makes the read-modify-write
        // atomic for callers that synchronize on the same lock, so two retirements cannot
        // overwrite each other's state.
        return synchronized(stateLock) {
            val current = stateProvider()
            val device = current.devices.firstOrNull { it.id == id }
                ?: throw DeviceNotFoundException(id)
            // Only disabled devices may be retired, and an enabled one throws before any state
            // changes.
            if (device.enabled) throw DeviceMustBeDisabledException(id)

            val cleanupJob = DeviceCleanupJob.fromDevice(device, worldId)
            val updated = current.copy(
                devices = current.devices.filterNot { it.id == id },
                cleanupJobs = current.cleanupJobs + cleanupJob,
            )
            // Persisting comes first, so if it throws, the in-memory state stays as it was and no
            // cleanup is requested.
            persistStore(DeviceStoreSnapshot(updated.devices, updated.cleanupJobs))
            replaceState(updated)
            requestCleanup()
            cleanupJob
        }
    }
}
