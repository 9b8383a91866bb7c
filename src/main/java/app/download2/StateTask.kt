/*
 * Runnable run on the UI thread that either starts the unlock ad through
 * DownloadDialogs.runUnlockAd or marks the unlock as finished in the views. The private
 * constructor holds a mode, and the two public constructors fix it: one sets 1 and the other sets
 * 0. Apart from the mode, they differ only in parameter order. Every flag, index and job is a Ref
 * shared with the other tasks, so what this task writes is what later tasks read.
 */
package app.download2

import android.app.Activity
import android.os.Handler
import app.ads.AdManager
import app.auth.PlaybackTracker
import app.databinding.SettingsBinding
import app.sheet.ActionSheetDialog
import app.scope.ActivityScope
import kotlin.jvm.internal.Ref
import com.garvenix.orgs.R

// mode 0 always runs the unlock ad; mode 1 runs it only while paused, otherwise unlocks right away
class StateTask private constructor(
    private val mode: Int,
    private val cancelled: Ref.BooleanRef,
    private val paused: Ref.BooleanRef,
    private val loading: Ref.BooleanRef,
    private val views: SettingsBinding,
    private val activity: Activity,
    private val index: Ref.IntRef,
    private val ready: Ref.BooleanRef,
    private val pendingJob: Ref.ObjectRef<app.home.HomeFragment?>,
    private val handler: Handler,
    private val retryJob: Ref.ObjectRef<app.home.HomeFragment?>,
    private val done: Ref.BooleanRef,
    private val failed: Ref.BooleanRef,
    private val lastJob: Ref.ObjectRef<app.home.HomeFragment?>,
    private val key: String,
    private val session: ActionSheetDialog,
    private val tracker: PlaybackTracker,
    private val reporter: ActivityScope
) : Runnable {
    /**
     * Mode-1 constructor; several parameters share a Ref type and are matched only by position, so
     * reordering arguments at a call site silently swaps which flag is which.
     */
    constructor(
        cancelled: Ref.BooleanRef,
        paused: Ref.BooleanRef,
        loading: Ref.BooleanRef,
        views: SettingsBinding,
        activity: Activity,
        index: Ref.IntRef,
        ready: Ref.BooleanRef,
        pendingJob: Ref.ObjectRef<app.home.HomeFragment?>,
        handler: Handler,
        retryJob: Ref.ObjectRef<app.home.HomeFragment?>,
        done: Ref.BooleanRef,
        failed: Ref.BooleanRef,
        lastJob: Ref.ObjectRef<app.home.HomeFragment?>,
        key: String,
        session: ActionSheetDialog,
        tracker: PlaybackTracker,
        reporter: ActivityScope
    ) : this(
        1, cancelled, paused, loading, views, activity, index, ready, pendingJob, handler,
        retryJob, done, failed, lastJob, key, session, tracker, reporter
    )

    /**
     * Mode-0 constructor; here the index comes second and paused fifth, unlike the mode-1 order.
     */
    constructor(
        cancelled: Ref.BooleanRef,
        index: Ref.IntRef,
        views: SettingsBinding,
        activity: Activity,
        paused: Ref.BooleanRef,
        pendingJob: Ref.ObjectRef<app.home.HomeFragment?>,
        handler: Handler,
        retryJob: Ref.ObjectRef<app.home.HomeFragment?>,
        loading: Ref.BooleanRef,
        ready: Ref.BooleanRef,
        done: Ref.BooleanRef,
        failed: Ref.BooleanRef,
        lastJob: Ref.ObjectRef<app.home.HomeFragment?>,
        key: String,
        session: ActionSheetDialog,
        tracker: PlaybackTracker,
        reporter: ActivityScope
    ) : this(
        0, cancelled, paused, loading, views, activity, index, ready, pendingJob, handler,
        retryJob, done, failed, lastJob, key, session, tracker, reporter
    )

    override fun run() {
        // Cancellation stops both modes before any view or ad work.
        if (cancelled.element) return
        if (mode == 0) {
            // Mode 0 wires a ReplayListener of kind 1 as the reward callback.
            val replayListener = ReplayListener(
                cancelled, index, views, activity, paused, pendingJob, handler, retryJob,
                loading, ready, done, failed, lastJob, key, session, tracker, 1
            )
            DownloadDialogs.runUnlockAd(
                cancelled, done, failed, index, views, activity, reporter, loading, ready, paused,
                pendingJob, handler, retryJob, lastJob, key, session, tracker,
                onReward = replayListener
            )
            // Returning here keeps the mode-1 view changes below from running after the ad starts.
            return
        }
        // Mode 1 always hides the loading indicator first, then branches on the shared paused
        // flag.
        DownloadDialogs.setLoadingVisible(views, false)
        if (paused.element) {
            // The kind-2 listener takes ready and paused in swapped positions compared with the
            // mode-0 listener, and runUnlockAd gets paused and loading in swapped order too.
            val finishTask = ReplayListener(
                cancelled, index, views, activity, ready, pendingJob, handler, retryJob,
                paused, loading, done, failed, lastJob, key, session, tracker, 2
            )
            DownloadDialogs.runUnlockAd(
                cancelled, done, failed, index, views, activity, reporter, paused, loading, ready,
                pendingJob, handler, retryJob, lastJob, key, session, tracker,
                onReward = finishTask
            )
        } else {
            // Not paused: the unlock completes in place, setting loading true, re-enabling the
            // name label at full opacity with AdManager's config value and showing the finished
            // text.
            loading.element = true
            views.nameLabel.isEnabled = true
            views.nameLabel.alpha = 1f
            views.nameLabel.text = AdManager.getConfigValue()
            views.notificationsSwitch.text = activity.getString(R.string.ad_unlock_finished)
        }
    }
}
