package cn.dalrenia.realtime.paper.update

import java.io.IOException

/** A refused URL, a failed request or a response over its size cap. */
class UpdateHttpException(message: String, cause: Throwable? = null) : IOException(message, cause)
