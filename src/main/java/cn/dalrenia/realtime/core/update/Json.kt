/*
 * Parses JSON text into a JsonValue tree and offers null-returning accessors for reading that
 * tree. parse checks the length cap, then a single-use Reader walks the text with one index cursor
 * and one depth counter. readValue dispatches on the first character, and each reader leaves index
 * just past what it consumed, so a caller skips whitespace and then looks at the next character.
 * Every failure becomes a JsonException whose message carries the offset. The typed accessors let
 * callers chain lookups without casts.
 */
package cn.dalrenia.realtime.core.update

/**
 * A strict, dependency-free JSON reader with no lenience, small enough to read end to end:
 *
 * - explicit size and depth limits — a hostile document cannot inflate into a huge tree;
 * - trailing content, bare control characters, malformed escapes and leading zeros are rejected.
 */
object Json {
    /**
     * The cap is counted in CharSequence length (UTF-16 units), so the default allows 1,048,576
     * units.
     */
    const val MAX_LENGTH = 1_048_576

    /** Maximum nesting depth of objects and arrays. */
    const val MAX_DEPTH = 48

    fun parse(text: CharSequence, maxLength: Int = MAX_LENGTH): JsonValue {
        // This check runs before any parsing, so an oversized payload is rejected without being
        // scanned.
        if (text.length > maxLength) {
            throw JsonException("JSON payload is ${text.length} characters, limit is $maxLength")
        }
        return Reader(text).readDocument()
    }

    /**
     * index and depth are mutable and never reset, so each Reader parses exactly one document.
     */
    private class Reader(private val text: CharSequence) {
        private var index = 0
        private var depth = 0

        fun readDocument(): JsonValue {
            skipWhitespace()
            val value = readValue()
            skipWhitespace()
            // For the input "1 2", the reader stops at index 2 after the first value and
            // whitespace, which is not the length 3, so it throws.
            if (index != text.length) throw error("unexpected trailing content")
            return value
        }

        private fun readValue(): JsonValue {
            if (index >= text.length) throw error("unexpected end of input")
            return when (val ch = text[index]) {
                '{' -> readObject()
                '[' -> readArray()
                '"' -> JsonValue.Str(readString())
                't' -> literal("true", JsonValue.Bool(true))
                'f' -> literal("false", JsonValue.Bool(false))
                'n' -> literal("null", JsonValue.Null)
                else -> {
                    // A number must start with '-' or a digit, so "+1" and ".5" both fail here.
                    if (ch == '-' || ch.isDigit()) readNumber() else throw error("unexpected '$ch'")
                }
            }
        }

        private fun readObject(): JsonValue.Obj {
            // The depth counter is raised before the brace is consumed. Both successful returns
            // lower it again. After a throw it stays raised, which does not matter because the
            // Reader is abandoned.
            enter()
            index++ // '{'
            val map = LinkedHashMap<String, JsonValue>()
            skipWhitespace()
            if (peek() == '}') { index++; depth--; return JsonValue.Obj(map) }
            while (true) {
                skipWhitespace()
                // After a comma, the next token must be a key. A trailing comma as in {"a":1,}
                // therefore fails here on the '}'.
                if (peek() != '"') throw error("object key must be a string")
                val key = readString()
                skipWhitespace()
                if (peek() != ':') throw error("expected ':' after object key")
                index++
                skipWhitespace()
                // A duplicate key overwrites the earlier value. LinkedHashMap keeps the key at its
                // first insertion position.
                map[key] = readValue()
                skipWhitespace()
                when (peek()) {
                    ',' -> index++
                    '}' -> { index++; depth--; return JsonValue.Obj(map) }
                    else -> throw error("expected ',' or '}' in object")
                }
            }
        }

        private fun readArray(): JsonValue.Arr {
            enter()
            index++ // '['
            val list = ArrayList<JsonValue>()
            skipWhitespace()
            if (peek() == ']') { index++; depth--; return JsonValue.Arr(list) }
            while (true) {
                skipWhitespace()
                // A trailing comma as in [1,] reaches readValue on ']' and fails as an unexpected
                // character.
                list.add(readValue())
                skipWhitespace()
                when (peek()) {
                    ',' -> index++
                    ']' -> { index++; depth--; return JsonValue.Arr(list) }
                    else -> throw error("expected ',' or ']' in array")
                }
            }
        }

        private fun readString(): String {
            index++ // opening quote
            val out = StringBuilder()
            while (true) {
                if (index >= text.length) throw error("unterminated string")
                val ch = text[index]
                when {
                    ch == '"' -> { index++; return out.toString() }
                    ch == '\\' -> {
                        index++
                        if (index >= text.length) throw error("unterminated escape")
                        when (val e = text[index]) {
                            '"', '\\', '/' -> { out.append(e); index++ }
                            'b' -> { out.append('\b'); index++ }
                            'f' -> { out.append('\u000C'); index++ }
                            'n' -> { out.append('\n'); index++ }
                            'r' -> { out.append('\r'); index++ }
                            't' -> { out.append('\t'); index++ }
                            'u' -> { index++; out.append(readUnicodeEscape()) }
                            else -> throw error("invalid escape '\\$e'")
                        }
                    }
                    // Raw characters below U+0020, such as a literal newline, must be written as
                    // escapes.
                    ch < ' ' -> throw error("control character in string")
                    else -> { out.append(ch); index++ }
                }
            }
        }

        private fun readUnicodeEscape(): Char {
            if (index + 4 > text.length) throw error("truncated \\u escape")
            var code = 0
            repeat(4) {
                val digit = Character.digit(text[index + it], 16)
                if (digit < 0) throw error("invalid \\u escape")
                code = code * 16 + digit
            }
            // The cursor advances only after all four digits check out, so the error offset points
            // at the start of the digits.
            index += 4
            return code.toChar()
        }

        /**
         * A leading '0' consumes only itself. In "01", the number is "0" and the stray '1' is
         * rejected by the caller as trailing or misplaced content.
         */
        private fun readNumber(): JsonValue.Num {
            val start = index
            // A lone "-" fails as truncated, and "-a" fails as an invalid number.
            if (peek() == '-') index++
            if (index >= text.length) throw error("truncated number")
            when {
                peek() == '0' -> index++
                peek()?.isDigit() == true -> while (index < text.length && text[index].isDigit()) index++
                else -> throw error("invalid number")
            }
            if (index < text.length && text[index] == '.') {
                index++
                if (index >= text.length || !text[index].isDigit()) throw error("truncated number fraction")
                while (index < text.length && text[index].isDigit()) index++
            }
            if (index < text.length && (text[index] == 'e' || text[index] == 'E')) {
                index++
                if (index < text.length && (text[index] == '+' || text[index] == '-')) index++
                if (index >= text.length || !text[index].isDigit()) throw error("truncated number exponent")
                while (index < text.length && text[index].isDigit()) index++
            }
            // The value is kept as its source text, for example "-12.5e+3", with no numeric
            // conversion here.
            return JsonValue.Num(text.subSequence(start, index).toString())
        }

        private fun literal(word: String, value: JsonValue): JsonValue {
            // "tru" fails as truncated and "trux" as invalid. "truex" passes here, and the caller
            // then rejects the 'x'.
            if (index + word.length > text.length) throw error("truncated literal")
            for (i in word.indices) {
                if (text[index + i] != word[i]) throw error("invalid literal")
            }
            index += word.length
            return value
        }

        /**
         * Depth 48 is allowed, so the 49th nested opening bracket or brace throws.
         */
        private fun enter() {
            depth++
            if (depth > MAX_DEPTH) throw error("nesting deeper than $MAX_DEPTH levels")
        }

        /**
         * A null at end of input makes every character comparison fail, so each caller's own
         * mismatch error fires.
         */
        private fun peek(): Char? = if (index < text.length) text[index] else null

        private fun skipWhitespace() {
            // Only these four characters count as whitespace.
            while (index < text.length && (text[index] == ' ' || text[index] == '\n' || text[index] == '\r' || text[index] == '\t')) {
                index++
            }
        }

        /**
         * The offset is the cursor position at the moment of failure. Callers throw the returned
         * exception.
         */
        private fun error(message: String): JsonException = JsonException("$message at offset $index")
    }
}

// Typed accessors that yield null when the value is missing or of another type.

fun JsonValue?.asObject(): JsonValue.Obj? = this as? JsonValue.Obj
fun JsonValue?.asArray(): List<JsonValue>? = (this as? JsonValue.Arr)?.values
fun JsonValue?.asString(): String? = (this as? JsonValue.Str)?.value
/**
 * The conversion is whatever Num.toLong gives. A non-number yields null.
 */
fun JsonValue?.asLong(): Long? = (this as? JsonValue.Num)?.toLong()
fun JsonValue?.asBoolean(): Boolean? = (this as? JsonValue.Bool)?.value

/**
 * field distinguishes an absent key (null) from a JSON null (JsonValue.Null). The typed getters
 * below return null for both cases and for a wrong type.
 */
fun JsonValue.Obj.field(name: String): JsonValue? = fields[name]
fun JsonValue.Obj.string(name: String): String? = fields[name].asString()
fun JsonValue.Obj.long(name: String): Long? = fields[name].asLong()
fun JsonValue.Obj.boolean(name: String): Boolean? = fields[name].asBoolean()
fun JsonValue.Obj.obj(name: String): JsonValue.Obj? = fields[name].asObject()
fun JsonValue.Obj.array(name: String): List<JsonValue>? = fields[name].asArray()
