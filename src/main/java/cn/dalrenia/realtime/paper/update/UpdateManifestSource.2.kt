package cn.dalrenia.realtime.paper.update

/**
 * Exactly one slash joins the parts: ("a/", "/b") gives "a/b".
 */
internal fun joinUrl(base: String, path: String): String =
    base.trimEnd('/') + "/" + path.trimStart('/')
