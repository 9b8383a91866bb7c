/*
 * Small checks shared by the view helpers: a whitespace test for parsers that skip blanks,
 * argument and null checks that throw with the caller's message, and an integer clamp.
 */
package app.data

object CharUtils {
    /** True for the characters Java counts as whitespace or as a space separator. */
    @JvmStatic
    fun isWhitespace(c: Char): Boolean = Character.isWhitespace(c) || Character.isSpaceChar(c)

    /** Returns [value], or throws NullPointerException with [message] when it is null. */
    @JvmStatic
    fun <T> checkNotNull(value: T?, message: Any): T {
        if (value == null) throw NullPointerException(message.toString())
        return value
    }

    /** Throws IllegalArgumentException with [message] unless [condition] holds. */
    @JvmStatic
    fun requireStableIds(condition: Boolean, message: Any) {
        if (!condition) throw IllegalArgumentException(message.toString())
    }

    /** [value] held within [min]..[max]. */
    @JvmStatic
    fun clamp(value: Int, min: Int, max: Int): Int = if (value < min) min else if (value > max) max else value
}
