/*
 * Routes values from several flows to one of five targets, chosen by [kind]. The targets are the
 * account title, poster export results, server snackbar refreshes, stream retries and update
 * download rendering. [target] must be the type that its kind casts to, or the cast throws
 * ClassCastException.
 */
package app.account

import app.artwork.showToast
import app.playback.StreamController
import app.ui2.TaskState
import app.ui2.Finished
import app.ui2.Idle
import app.ui2.ServerSnackbarController
import app.update.DownloadState
import com.garvenix.orgs.R.string
import com.garvenix.orgs.ui.account.AccountActivity
import com.garvenix.orgs.ui.common.PosterViewerActivity
import com.garvenix.orgs.ui.update.InternalUpdateActivity
import kotlinx.coroutines.flow.FlowCollector

// Shared flow collector; [kind] selects which target reacts to the emitted value.
class ResultDispatcher(
    private val kind: Int,
    private val target: Any,
) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        when (kind) {
            0 -> (target as AccountActivity).updateTitle()
            1 -> {
                val event = value as TaskState
                val activity = target as PosterViewerActivity
                activity.refreshState()
                if (event is Finished) {
                    showToast(
                        activity,
                        activity.getString(
                            if (event.success) {
                                string.ph_export_saved
                            } else {
                                string.ph_export_failed
                            },
                        ),
                    )
                    // Resets to Idle only if the holder still contains this Finished event, so a
                    // newer state set in the meantime is not overwritten.
                    val holder = activity.exportModel.mutableExportState
                    if (holder.value == event) holder.value = Idle.INSTANCE
                }
            }
            2 -> (target as ServerSnackbarController).refresh()
            3 -> {
                val coordinator = target as StreamController
                if (!coordinator.released) {
                    val pending = coordinator.pendingTag
                    // Retries only while the controller is not released and a pending tag exists
                    // that differs from the emitted value. For example, pending "a" with value "b"
                    // retries, but value "a" does not.
                    if (pending != null && value != pending) coordinator.retry()
                }
            }
            else -> (target as InternalUpdateActivity).renderState(value as DownloadState)
        }
    }
}
