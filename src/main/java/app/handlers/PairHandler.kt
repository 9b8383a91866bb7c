/*
 * Receives a pair of strings handed on by a bound two-argument function reference (labels 4 and
 * above of app.diagnostics.BridgeFunction).
 */
package app.handlers

fun interface PairHandler {
    fun handle(first: String, second: String)
}
