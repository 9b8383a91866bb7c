/*
 * The two steps Trigger's hashCode and toString share with data-class code: folding one more
 * field's hash into a running hash, and closing a "Name(field=…" text with the last value.
 */
package common

object HashCombiner {
    /** Adds [value]'s hash to [hash] and multiplies by [factor], as the next field's step. */
    @JvmStatic
    fun combine(hash: Int, factor: Int, value: Any?): Int = (hash + (value?.hashCode() ?: 0)) * factor

    /** Appends the last value and the closing [suffix] to [sb] and returns the text. */
    @JvmStatic
    fun finish(sb: StringBuilder, value: Int, suffix: String): String = sb.append(value).append(suffix).toString()
}
