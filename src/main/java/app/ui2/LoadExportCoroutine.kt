/*
 * Forwards every export state to a ResultDispatcher for the activity. Collecting a StateFlow never
 * completes, so run suspends until its coroutine is cancelled.
 */
package app.ui2

import app.account.ResultDispatcher
import com.garvenix.orgs.ui.common.PosterViewerActivity

class LoadExportCoroutine(private val activity: PosterViewerActivity) {
    suspend fun run() {
        activity.exportModel.exportState.collect(
            ResultDispatcher(
                1,
                activity
            )
        )
    }
}
