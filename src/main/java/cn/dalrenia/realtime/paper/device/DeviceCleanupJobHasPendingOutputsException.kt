/*
 * State error carrying a job's UUID when that cleanup job still has pending outputs.
 */
package cn.dalrenia.realtime.paper.device

import java.util.UUID

class DeviceCleanupJobHasPendingOutputsException(id: UUID) :
    IllegalStateException("Cleanup job still has pending outputs: $id")
