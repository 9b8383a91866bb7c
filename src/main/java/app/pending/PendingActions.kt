/*
 * Runs an action once the main thread has handled the work already queued on it (the detail screen's
 * autoplay waits for the episode list's pending updates this way).
 */
package app.pending

import android.os.Handler
import android.os.Looper

object PendingActions {
    private val handler = Handler(Looper.getMainLooper())

    fun runAfterPendingActions(action: () -> Unit) {
        handler.post(action)
    }
}
