/*
 * Runs one of two owner-based actions chosen by kind; owner fields are read only when invoked, so
 * they must be set by then.
 */
package app.settings

import app.library.HistorySync
import app.task3.TaskRunnable
import com.google.android.gms.internal.ads.Am
import androidx.appcompat.app.AppCompatActivity

class UiOrUnregisterAction(
    private val owner: Am,
    private val kind: Int
) : () -> Unit {
    // 0: posts a UI task to the activity; otherwise unregisters the history callback
    override fun invoke() {
        when (kind) {
            // Throws if owner.I is not a AppCompatActivity.
            0 -> (owner.I as AppCompatActivity).runOnUiThread(TaskRunnable(14, owner))
            else -> HistorySync.listeners.remove(owner.P as UiOrUnregisterAction)
        }
    }
}
