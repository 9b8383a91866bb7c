/*
 * Receives the result of a launched request (TrackerController's permission arm: the map of
 * permission to granted).
 */
package result

fun interface ResultCallback {
    fun deliver(result: Any?)
}
