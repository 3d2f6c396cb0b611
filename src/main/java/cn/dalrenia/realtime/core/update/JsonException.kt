package cn.dalrenia.realtime.core.update

/** Thrown when input is not JSON within this reader's grammar and limits. */
class JsonException(message: String) : IllegalArgumentException(message)
