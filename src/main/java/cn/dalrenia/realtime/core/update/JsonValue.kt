/*
 * Models parsed JSON as an immutable sealed tree that callers match exhaustively by node kind.
 */
package cn.dalrenia.realtime.core.update

/** Minimal JSON value model. */
sealed interface JsonValue {
    data object Null : JsonValue
    data class Bool(val value: Boolean) : JsonValue
    /**
     * Keeps the number as text; conversions return null when it doesn't fit.
     */
    data class Num(val raw: String) : JsonValue {
        fun toLong(): Long? = raw.toLongOrNull()
        fun toDouble(): Double? = raw.toDoubleOrNull()
    }
    data class Str(val value: String) : JsonValue
    data class Arr(val values: List<JsonValue>) : JsonValue
    data class Obj(val fields: Map<String, JsonValue>) : JsonValue
}
