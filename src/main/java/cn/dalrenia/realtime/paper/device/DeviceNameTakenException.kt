package cn.dalrenia.realtime.paper.device

/** Thrown when a clock with the given name already exists. */
class DeviceNameTakenException(val name: String) :
    IllegalArgumentException("A clock named '$name' already exists")
