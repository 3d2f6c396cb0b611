/*
 * Thrown when an enabled device is retired; the message carries its UUID.
 */
package cn.dalrenia.realtime.paper.device

import java.util.UUID

class DeviceMustBeDisabledException(id: UUID) :
    IllegalStateException("Device must be disabled before retirement: $id")
