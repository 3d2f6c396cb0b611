/*
 * Reports a UUID lookup that matched no device, as an illegal argument.
 */
package cn.dalrenia.realtime.paper.device

import java.util.UUID

class DeviceNotFoundException(id: UUID) : IllegalArgumentException("Device not found: $id")
