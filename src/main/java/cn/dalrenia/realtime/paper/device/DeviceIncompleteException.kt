package cn.dalrenia.realtime.paper.device

import java.util.UUID

/** Thrown when some slots of a device have no position yet. */
class DeviceIncompleteException(id: UUID, val unplaced: Int) :
    IllegalStateException("$unplaced slot(s) of device $id have no position yet")
