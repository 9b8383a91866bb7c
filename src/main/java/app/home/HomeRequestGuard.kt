/*
 * Captures the serial, scope, panel and auth values when a request starts. Later results are
 * applied only if all of them still match and the view is ready.
 */
package app.home

internal data class HomeRequestGuard(
    val serial: Long,
    val scope: String,
    val panel: String,
    val auth: Long
) {
    /** Returns true if the captured state is still current. */
    fun matches(current: Long, authNow: Long, scopeNow: String,
                currentPanel: String, ready: Boolean): Boolean =
        ready && serial == current && scope == scopeNow &&
            panel == currentPanel && auth == authNow
}
