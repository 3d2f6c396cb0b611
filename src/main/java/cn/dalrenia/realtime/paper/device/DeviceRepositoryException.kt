package cn.dalrenia.realtime.paper.device

/** Thrown when the device store or modules/redstone.yml cannot be read, parsed or written. */
class DeviceRepositoryException(message: String, cause: Throwable? = null) : RuntimeException(message, cause)
