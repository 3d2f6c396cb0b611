/*
 * Contract for inspecting cleanup jobs, re-queuing entries that need attention, and dropping
 * finished jobs.
 */
package cn.dalrenia.realtime.paper.device

import java.util.UUID

/** 管理设备清理任务：列出、重试需处理的条目、移除已结束的任务。 */
interface DeviceCleanupAdministration {
    fun list(): List<DeviceCleanupJob>
    fun retry(jobId: UUID): DeviceCleanupJob
    fun dismiss(jobId: UUID): DeviceCleanupJob
}
