/*
 * The last switch between two playback targets that StreamController remembers: the scope it
 * happened in and the identities it went from and to; clear forgets it. kind tells the owner's
 * use (StreamController passes 2).
 */
package app.common

class SourceSwitchMemory(val kind: Int) {
    var scopeKey: String? = null
    var fromTarget: String? = null
    var toTarget: String? = null

    fun clear() {
        scopeKey = null
        fromTarget = null
        toTarget = null
    }
}
