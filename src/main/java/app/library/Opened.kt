/*
 * The session key a stored cipher opened to.
 */
package app.library

data class Opened(val value: String) : SessionValue()
