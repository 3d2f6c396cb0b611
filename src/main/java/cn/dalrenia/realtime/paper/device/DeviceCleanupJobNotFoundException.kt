/*
 * Argument error whose message names the UUID of a cleanup job that was not found.
 */
package cn.dalrenia.realtime.paper.device

import java.util.UUID

class DeviceCleanupJobNotFoundException(id: UUID) :
    IllegalArgumentException("Cleanup job not found: $id")
