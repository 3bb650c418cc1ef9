package com.talvotro.kipass.kdbx

/** Guards JSON parsing against nesting deep enough to exhaust the parser's stack. */
object JsonSafety {

    /** Object/array nesting ceiling. */
    const val MAX_DEPTH: Int = 512

    /** True if [text]'s `{`/`[` nesting never exceeds [max]; brackets inside strings don't count. */
    fun depthOK(text: String, max: Int = MAX_DEPTH): Boolean {
        var depth = 0
        var inString = false
        var i = 0
        while (i < text.length) {
            val c = text[i]
            if (inString) {
                if (c == '\\') i++ else if (c == '"') inString = false
            } else when (c) {
                '"' -> inString = true
                '{', '[' -> if (++depth > max) return false
                '}', ']' -> depth--
            }
            i++
        }
        return true
    }
}
