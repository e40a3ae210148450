/*
 * Parses a JSON text into plain Kotlin values: maps, lists, strings, Longs, Doubles, booleans and
 * null. parse checks the text size, then drives one Parser whose cursor pos moves forward through
 * the text. value looks at the next character and hands off to obj, array, string, literal or
 * number. Each of these consumes its token and leaves pos just past it. obj and array call value
 * again with depth + 1, and at the end parse requires that only whitespace remains.
 */
package com.example.bluetoothtest

/**
 * A small, strict JSON parser: standard JSON only, no trailing text, no
 * duplicate keys, and bounded nesting depth, string length and text size.
 */
internal object StrictJson {

    class JsonException(message: String) : Exception(message)

    /**
     * Parse one JSON document. Returns String, Long, Double, Boolean, null,
     * List, or Map (keys in file order). Throws JsonException on anything not
     * standard JSON, on trailing non-whitespace, or on limits being exceeded.
     */
    fun parse(text: String): Any? {
        /**
         * The limit counts UTF-16 chars, and it is checked before any parsing starts.
         */
        if (text.length > MAX_TEXT_CHARS) throw JsonException("JSON text is too long")
        val parser = Parser(text)
        parser.skipSpace()
        /**
         * The top-level value has depth 0, and each enclosing object or array adds one.
         */
        val value = parser.value(0)
        parser.skipSpace()
        /**
         * For example, "1 2" parses 1, skips the space and then stops here at '2'.
         */
        if (!parser.atEnd()) throw JsonException("Trailing text after the JSON value")
        return value
    }

    /**
     * The cast checks only that the value is a Map, and it returns null otherwise; key and value
     * types are not checked at runtime.
     */
    fun objectOf(value: Any?): Map<String, Any?>? = value as? Map<String, Any?>
    fun arrayOf(value: Any?): List<Any?>? = value as? List<Any?>

    private class Parser(private val text: String) {
        // The index of the next unread char; each parse method leaves it just past what it
        // consumed.
        private var pos = 0

        fun atEnd() = pos >= text.length

        fun skipSpace() {
            // Only the four JSON whitespace chars are skipped, so a form feed or non-breaking
            // space ends the skip and is rejected later.
            while (pos < text.length && text[pos] in " \t\r\n") pos++
        }

        fun value(depth: Int): Any? {
            // A value inside 25 enclosing containers reaches depth 25 and is rejected here.
            if (depth > MAX_DEPTH) throw JsonException("JSON is nested too deeply")
            if (atEnd()) throw JsonException("Unexpected end of JSON")
            // The chosen method starts with pos still on this first char.
            return when (val c = text[pos]) {
                '{' -> obj(depth)
                '[' -> array(depth)
                '"' -> string()
                't' -> literal("true", true)
                'f' -> literal("false", false)
                'n' -> literal("null", null)
                else -> if (c == '-' || c in '0'..'9') number() else
                    throw JsonException("Unexpected character at $pos")
            }
        }

        private fun literal(word: String, result: Any?): Any? {
            // The whole word must match, so "tru" fails here. "trueX" passes here, and the caller
            // then rejects the X.
            if (!text.startsWith(word, pos)) throw JsonException("Invalid literal at $pos")
            pos += word.length
            return result
        }

        private fun obj(depth: Int): Map<String, Any?> {
            // value only calls this when the current char is '{'.
            pos++ // {
            val result = LinkedHashMap<String, Any?>()
            skipSpace()
            if (peek() == '}') {
                pos++
                return result
            }
            while (true) {
                skipSpace()
                // After a ',' a key must follow, so {"a":1,} fails here.
                if (peek() != '"') throw JsonException("Expected a key at $pos")
                val key = string()
                skipSpace()
                if (peek() != ':') throw JsonException("Expected ':' at $pos")
                pos++
                skipSpace()
                // Checked before the value is parsed; {"a":1,"a":2} fails at the second "a".
                if (result.containsKey(key)) throw JsonException("Duplicate key")
                // LinkedHashMap keeps keys in insertion order, which is file order.
                result[key] = value(depth + 1)
                skipSpace()
                when (peek()) {
                    ',' -> pos++
                    '}' -> {
                        pos++
                        return result
                    }
                    else -> throw JsonException("Expected ',' or '}' at $pos")
                }
            }
        }

        private fun array(depth: Int): List<Any?> {
            pos++ // [
            val result = ArrayList<Any?>()
            skipSpace()
            if (peek() == ']') {
                pos++
                return result
            }
            while (true) {
                skipSpace()
                // A trailing comma such as [1,] reaches value on ']' and fails as an unexpected
                // character.
                result.add(value(depth + 1))
                skipSpace()
                when (peek()) {
                    ',' -> pos++
                    ']' -> {
                        pos++
                        return result
                    }
                    else -> throw JsonException("Expected ',' or ']' at $pos")
                }
            }
        }

        private fun peek(): Char {
            // Throwing here means truncated input such as "[1," fails with an error instead of an
            // index exception.
            if (pos >= text.length) throw JsonException("Unexpected end of JSON")
            return text[pos]
        }

        private fun string(): String {
            pos++ // opening quote
            val out = StringBuilder()
            while (pos < text.length) {
                // pos moves past c before the checks, so an escape letter is read at the new pos.
                val c = text[pos++]
                if (c == '"') return out.toString()
                if (c == '\\') {
                    if (pos >= text.length) throw JsonException("Unterminated escape")
                    when (val e = text[pos++]) {
                        '"', '\\', '/' -> out.append(e)
                        'b' -> out.append('\b')
                        'f' -> out.append('\u000C')
                        'n' -> out.append('\n')
                        'r' -> out.append('\r')
                        't' -> out.append('\t')
                        'u' -> {
                            if (pos + 4 > text.length) throw JsonException("Short unicode escape")
                            val hex = text.substring(pos, pos + 4)
                            if (!hex.all { ch -> ch in '0'..'9' || ch in 'a'..'f' || ch in 'A'..'F' })
                                throw JsonException("Invalid unicode escape")
                            out.append(hex.toInt(16).toChar())
                            pos += 4
                        }
                        else -> throw JsonException("Invalid escape at $pos")
                    }
                } else {
                    // Raw chars below 0x20 must appear escaped.
                    if (c.code < 0x20) throw JsonException("Control character in string")
                    out.append(c)
                }
                // Checked after each decoded char, so the error comes as soon as one char too many
                // has been appended.
                if (out.length > MAX_STRING_CHARS) throw JsonException("String is too long")
            }
            // Reached when the text ends before the closing quote.
            throw JsonException("Unterminated string")
        }

        private fun number(): Any {
            val start = pos
            if (text[pos] == '-') pos++
            val digitsStart = pos
            while (pos < text.length && text[pos] in '0'..'9') pos++
            if (pos == digitsStart) throw JsonException("Invalid number at $start")
            // Only the integer digits count here: "0", "-0" and "0.5" pass, while "01" fails, and
            // a lone "-" has already failed above.
            if (text[digitsStart] == '0' && pos - digitsStart > 1)
                throw JsonException("Leading zero at $start")
            var floating = false
            if (pos < text.length && text[pos] == '.') {
                floating = true
                pos++
                val fractionStart = pos
                while (pos < text.length && text[pos] in '0'..'9') pos++
                if (pos == fractionStart) throw JsonException("Invalid fraction at $start")
            }
            if (pos < text.length && (text[pos] == 'e' || text[pos] == 'E')) {
                floating = true
                pos++
                if (pos < text.length && (text[pos] == '+' || text[pos] == '-')) pos++
                val exponentStart = pos
                while (pos < text.length && text[pos] in '0'..'9') pos++
                if (pos == exponentStart) throw JsonException("Invalid exponent at $start")
            }
            // The token is exactly the matched chars; "1.0" and "1e3" become Double, and "10"
            // becomes Long.
            val token = text.substring(start, pos)
            return if (floating) {
                token.toDouble()
            } else {
                // 9223372036854775808 is past Long.MAX_VALUE, so toLongOrNull gives null and the
                // parse fails.
                token.toLongOrNull() ?: throw JsonException("Integer out of range at $start")
            }
        }
    }

    const val MAX_DEPTH = 24
    const val MAX_STRING_CHARS = 256 * 1024
    const val MAX_TEXT_CHARS = 1024 * 1024
}
