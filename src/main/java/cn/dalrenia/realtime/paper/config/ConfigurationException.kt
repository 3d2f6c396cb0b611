package cn.dalrenia.realtime.paper.config

/** Thrown when a configuration file is missing, unreadable or holds an invalid value. */
class ConfigurationException(message: String, cause: Throwable? = null) : RuntimeException(message, cause)
