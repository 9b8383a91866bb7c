/*
 * Exception carrying a numeric code, a message and a fatal flag, which default to -1, an empty
 * string and false.
 */
package app.playback

class PolicyException(val code: Int = -1, val policyMessage: String = "", val fatal: Boolean = false) : Exception() {
    /** The policy message is the exception's message, empty when there is none. */
    override val message: String get() = policyMessage
}

