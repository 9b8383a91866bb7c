/*
 * Exception carrying a numeric code and a message, defaulting to -1 and an empty message.
 */
package app.playback

class PolicyException(val code: Int = -1, val policyMessage: String = "") : Exception()
