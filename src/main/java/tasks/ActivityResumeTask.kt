/*
 * Work SessionTracker posts when one of the app's activities resumes, run after that lifecycle
 * callback has returned. Kind 1: the away event stored for the activity's task, auth generation
 * and origin is checked against the tracker's state, and when it still holds the app restarts at
 * the splash screen (SessionTracker.redirectToSplash decides on the time away).
 */
package tasks

import android.app.Activity
import app.library.SessionStore
import app.session2.SessionTracker
import com.garvenix.orgs.data.remote.ServerConfigManager

class ActivityResumeTask(val activity: Activity, val kind: Int) : Runnable {
    override fun run() {
        when (kind) {
            1 -> {
                if (!SessionTracker.isResumable(activity)) return
                val event = SessionTracker.state.peekEvent(
                    SessionStore.sessionGeneration,
                    ServerConfigManager.getOriginUrl(),
                    activity.taskId,
                ) ?: return
                if (SessionTracker.canHandleEvent(activity, event)) SessionTracker.redirectToSplash(activity, event)
            }
        }
    }
}
