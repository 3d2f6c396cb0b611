/*
 * Signals, with the job's UUID in the message, that a cleanup job has no outputs needing
 * attention.
 */
package cn.dalrenia.realtime.paper.device

import java.util.UUID

class DeviceCleanupJobHasNoAttentionOutputsException(id: UUID) :
    IllegalStateException("Cleanup job has no outputs requiring attention: $id")
