/*
 * Turns ad playback events into UI-thread work. Each AdPlaybackListener callback builds a task
 * over the same shared Ref state and posts it with runOnUiThread, so view changes run on the UI
 * thread whichever thread calls the listener. Play finishes the unlock, and progress ticks go to
 * StatusTask. Seeks go to ProgressPoller, ended and ready go to the two StateTask modes, and stop
 * and buffer go to PlayerRunnable with kinds 5 and 6. Every task checks the shared cancelled flag,
 * so cancelling makes all later posts do nothing.
 */
package app.download2

import android.app.Activity
import android.os.Handler
import app.ads.AdPlaybackListener
import app.auth.PlaybackTracker
import app.comments.PlayerRunnable
import app.databinding.SettingsBinding
import app.sheet.ActionSheetDialog
import app.scope.ActivityScope
import kotlin.jvm.internal.Ref

class PlaybackCallbacks(
    private val minStep: Int,
    private val maxStep: Int,
    private val mode: Int,
    private val views: SettingsBinding,
    private val tracker: PlaybackTracker,
    private val reporter: ActivityScope,
    private val session: ActionSheetDialog,
    private val activity: Activity,
    private val handler: Handler,
    private val key: String,
    private val cancelled: Ref.BooleanRef,
    private val paused: Ref.BooleanRef,
    private val loading: Ref.BooleanRef,
    private val ready: Ref.BooleanRef,
    private val done: Ref.BooleanRef,
    private val failed: Ref.BooleanRef,
    private val position: Ref.IntRef,
    private val total: Ref.IntRef,
    private val index: Ref.IntRef,
    private val limit: Ref.IntRef,
    private val retryJob: Ref.ObjectRef<app.home.HomeFragment?>,
    private val nextJob: Ref.ObjectRef<app.home.HomeFragment?>,
    private val lastJob: Ref.ObjectRef<app.home.HomeFragment?>
) : AdPlaybackListener {
    /**
     * nextJob is passed as FinishTask's pending job.
     */
    override fun onPlay() {
        activity.runOnUiThread(
            FinishTask(
                cancelled, activity, nextJob, handler, key, session, tracker
            )
        )
    }

    override fun onStop() {
        val finishTask = PlayerRunnable(
            cancelled, activity, views, position, total, 5
        )
        activity.runOnUiThread(finishTask)
    }

    /**
     * paused fills StatusTask's forced flag and the tick second its attempt, so a paused flow
     * reaches the locked state on any tick.
     */
    override fun onProgress(second: Int) {
        val finishTask = StatusTask(
            cancelled, position, minStep, maxStep,
            paused, second, loading, ready, views, activity, total
        )
        activity.runOnUiThread(finishTask)
    }

    /**
     * minStep, from and mode become ProgressPoller's offset, step and delta; index fills its base,
     * total its limit and limit its maxIndex.
     */
    override fun onSeek(from: Int, second: Int) {
        val pollTask = ProgressPoller(
            minStep, from, mode, views, tracker, reporter, session,
            activity, handler, key, cancelled, paused, loading,
            ready, done, failed, position, index, total, limit,
            retryJob, nextJob, lastJob
        )
        activity.runOnUiThread(pollTask)
    }

    /**
     * Uses the mode-1 constructor, so the unlock ad runs only while paused.
     */
    override fun onEnded() {
        val finishTask = StateTask(
            cancelled, paused, loading, views, activity, limit,
            ready, retryJob, handler, nextJob, done, failed,
            lastJob, key, session, tracker, reporter
        )
        activity.runOnUiThread(finishTask)
    }

    override fun onBuffer() {
        val finishTask = PlayerRunnable(
            cancelled, retryJob, ready, handler, views, 6
        )
        activity.runOnUiThread(finishTask)
    }

    /**
     * Uses the mode-0 constructor, which always runs the unlock ad, with limit passed as its
     * index.
     */
    override fun onReady() {
        val finishTask = StateTask(
            cancelled, limit, views, activity, ready, retryJob,
            handler, nextJob, paused, loading, done, failed,
            lastJob, key, session, tracker, reporter
        )
        activity.runOnUiThread(finishTask)
    }
}
