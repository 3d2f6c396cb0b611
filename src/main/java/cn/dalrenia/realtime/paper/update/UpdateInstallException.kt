package cn.dalrenia.realtime.paper.update

import java.io.IOException

/** An update that was not installed; the reason is the message. */
class UpdateInstallException(message: String, cause: Throwable? = null) : IOException(message, cause)
