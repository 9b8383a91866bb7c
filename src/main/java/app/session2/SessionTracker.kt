/*
 * Keeps the shared SessionState in step with the app's activities and tasks, and decides when a
 * return from the background should restart the app at SplashActivity. The lifecycle callbacks
 * hold the resumed activity weakly and report each task id to state. They bump the state's
 * generation when a launch link or a fresh non-main activity appears. On resume they post an
 * ActivityResumeTask. redirectToSplash and canHandleEvent then check an AwayEvent against this
 * state, remote config, the auth generation and the endpoint origin.
 */
package app.session2

import app.tracking.TrackingScope
import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import app.ads.VipAdState
import app.library.GuardController
import app.library.SessionStore
import app.library.UpdateGate
import com.garvenix.orgs.data.remote.ServerConfigManager
import com.garvenix.orgs.ui.MainActivity
import com.garvenix.orgs.ui.SplashActivity
import com.garvenix.orgs.ui.links.PublicLinkActivity
import java.lang.ref.WeakReference
import tasks.ActivityResumeTask

object SessionTracker : Application.ActivityLifecycleCallbacks {

    /**
     * Two hours, 7,200,000 ms. An away period shorter than this never triggers a redirect.
     */
    private const val SPLASH_THRESHOLD_MS = 2 * 60 * 60 * 1000L

    /**
     * One instance is shared by every callback. Changes made from here lock on it, like
     * SessionState's own synchronized methods.
     */
    val state = SessionState()

    /**
     * redirectToSplash refuses to fire from the splash screen, public link screens, or any class
     * whose name ends in .InternalUpdateActivity.
     */
    fun shouldTrack(activity: Activity): Boolean {
        if (activity is SplashActivity) return false
        if (activity is PublicLinkActivity) return false
        if (activity.javaClass.name.endsWith(".InternalUpdateActivity")) return false
        return true
    }

    /** shouldTrack, and [activity] is still in the task and state generation that [scope] captured. */
    fun shouldTrack(activity: Activity, scope: TrackingScope): Boolean =
        shouldTrack(activity) && activity.taskId == scope.taskId && state.generation == scope.generation

    fun hasLaunchLink(intent: Intent?): Boolean {
        if (intent == null) return false
        if (intent.action == Intent.ACTION_VIEW && intent.data != null) return true
        // && binds tighter than ||, so kc_push_handled only suppresses the section, route and
        // notification extras. For example, route_type with kc_push_handled=true gives false, but
        // adding a public_work_url gives true.
        return !intent.getStringExtra("public_work_url").isNullOrBlank() ||
            !intent.getBooleanExtra("kc_push_handled", false) &&
            (
                !intent.getStringExtra("kc_open_section").isNullOrBlank() ||
                    intent.hasExtra("route_type") ||
                    intent.hasExtra("sd_notification_tap_v1")
            )
    }

    /**
     * Bumping generation invalidates any AwayEvent built for the old value, because matchesEvent
     * requires id == generation.
     */
    fun resetState() {
        synchronized(state) {
            // pending is raised only while the state is inactive.
            if (!state.active) state.pending = true
            state.generation++
            state.lastEvent = null
        }
        // Clearing lastEventId lets redirectToSplash act on an event id it has already handled.
        lastEventId = -1L
        restoredTaskId = -1
        pendingTaskId = -1
    }

    /**
     * Activities from other packages are ignored by every callback that checks this.
     */
    fun isAppActivity(activity: Activity): Boolean =
        activity.javaClass.name.startsWith("com.garvenix.orgs.")

    /**
     * Held weakly so that the tracker never keeps a finished activity alive.
     */
    var resumedActivity: WeakReference<Activity> = WeakReference(null)
    val mainHandler = Handler(Looper.getMainLooper())

    /**
     * The activity must still be the recorded resumed one, be alive, and face no active guard or
     * update gate. There must be no remote maintenance flag and no forced update. A min_version
     * above 161 blocks only when force_update is also true.
     */
    fun isResumable(activity: Activity): Boolean =
        resumedActivity.get() === activity &&
            !activity.isFinishing && !activity.isDestroyed &&
            !GuardController.active && !UpdateGate.active &&
            !ServerConfigManager.getRemoteBoolean("maintenance", false) &&
            !(
                ServerConfigManager.getRemoteInt(0, "min_version") > 161 &&
                    ServerConfigManager.getRemoteBoolean("force_update", false)
                )

    /**
     * Remembers the id of the last redirected event, so the same event redirects at most once.
     */
    var lastEventId = -1L
    var returnInProgress = false
    /**
     * While true, onActivityCreated records the task id of an activity recreated from saved state.
     */
    var restoring = true
    var restoredTaskId = -1
    var pendingTaskId = -1

    override fun onActivityResumed(activity: Activity) {
        if (!isAppActivity(activity)) return
        if (SessionStore.isLoggedIn()) {
            // The per-account flag is cleared before the subscription sync, so each time it is set
            // to "1" triggers one sync.
            val checkoutReturnKey = SessionStore.accountKey("subscription_checkout_return")
            if (SessionStore.getString(checkoutReturnKey, null) == "1") {
                SessionStore.putString(checkoutReturnKey, "")
                VipAdState.syncSubscription(true)
            }
        }
        // The task change is reported before the resumed reference and the link check are updated,
        // so a task switch resets the state first.
        state.onTaskChanged(activity.taskId)
        resumedActivity = WeakReference(activity)
        if (hasLaunchLink(activity.intent)) resetState()

        if (!isAppActivity(activity)) return
        // Posting defers the task until the current lifecycle callback has returned.
        mainHandler.post(ActivityResumeTask(activity, 1))
    }

    /**
     * The reference is cleared only when it is this activity. A newer activity that already
     * resumed and replaced it stays recorded when the old one pauses, stops or is destroyed.
     */
    override fun onActivityPaused(activity: Activity) {
        if (resumedActivity.get() === activity) resumedActivity.clear()
    }
    override fun onActivityStopped(activity: Activity) {
        if (resumedActivity.get() === activity) resumedActivity.clear()
    }
    override fun onActivityDestroyed(activity: Activity) {
        if (resumedActivity.get() === activity) resumedActivity.clear()
    }

    override fun onActivityCreated(activity: Activity, bundle: Bundle?) {
        if (!isAppActivity(activity)) return
        val taskId = activity.taskId
        state.onTaskChanged(taskId)
        // A non-null bundle means the activity is being recreated from saved state.
        if (restoring && bundle != null) restoredTaskId = taskId
        // The state resets on a launch link, or on a fresh start (no bundle) of any activity other
        // than main, public link or splash.
        if (hasLaunchLink(activity.intent) || (
                bundle == null && activity !is MainActivity && activity !is PublicLinkActivity &&
                    !activity.javaClass.name.endsWith(".SplashActivity")
                )
        ) {
            resetState()
        }
    }

    override fun onActivityStarted(activity: Activity) {
        // Started activities also report their task, so the state follows task switches even
        // before resume.
        if (isAppActivity(activity)) state.onTaskChanged(activity.taskId)
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

    fun redirectToSplash(activity: Activity, event: AwayEvent): Boolean {
        // For example, awayMs 7,199,999 returns false, while 7,200,000 continues, provided the id
        // is new and the activity is tracked.
        if (event.awayMs < SPLASH_THRESHOLD_MS || lastEventId == event.id ||
            !shouldTrack(activity)
        ) return false
        // The id is recorded before the launch, so a repeat call with the same event stops at the
        // check above.
        lastEventId = event.id
        // The returned event is unused. The call matters only because it marks the stored event
        // consumed when it matches.
        state.takeEvent(SessionStore.sessionGeneration, ServerConfigManager.getOriginUrl(), activity.taskId)
        // NEW_TASK with CLEAR_TASK empties the task, leaving the splash as its only activity.
        // NO_USER_ACTION keeps the departing activity from getting onUserLeaveHint.
        activity.startActivity(
            Intent(activity, SplashActivity::class.java)
                .putExtra("sd_fresh_background_return", true)
                .addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK or
                        Intent.FLAG_ACTIVITY_NO_USER_ACTION,
                ),
        )
        return true
    }

    fun canHandleEvent(activity: Activity, event: AwayEvent): Boolean {
        // Resumability is checked first, and the state lock is taken only if that passes.
        return isResumable(activity) && state.matchesEvent(
            event,
            activity.taskId,
            SessionStore.sessionGeneration,
            ServerConfigManager.getOriginUrl(),
        )
    }
}
