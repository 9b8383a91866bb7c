/*
 * The error a selector's callback is handed when the selector could not run: the message says why
 * and code tells the kind of failure (3: the selector UI could not be launched).
 */
package app.callbacks

class ResultCallback(message: String, @JvmField val code: Int) : Exception(message)
