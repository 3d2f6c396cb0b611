/*
 * Cleanup states of an output; only NEEDS_ATTENTION lets DeviceCleanupOutput carry a detail.
 */
package cn.dalrenia.realtime.paper.device

enum class DeviceCleanupStatus {
    PENDING,
    CLEARED,
    NEEDS_ATTENTION,
}
