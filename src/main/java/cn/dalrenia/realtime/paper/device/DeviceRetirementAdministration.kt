/*
 * Retiring a device by UUID returns a DeviceCleanupJob for that device.
 */
package cn.dalrenia.realtime.paper.device

import java.util.UUID

interface DeviceRetirementAdministration {
    fun retire(id: UUID): DeviceCleanupJob
}
