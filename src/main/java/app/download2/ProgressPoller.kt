/*
 * Runnable run on the UI thread after a seek. It recomputes the unlock position from its fixed
 * numbers and the shared base counter, clamps that position to the shared limit and refreshes the
 * progress dots. It then either completes the unlock or shows the count and hands every shared
 * flag and job to DownloadDialogs.retryUnlock. All state sits in Ref holders shared with the other
 * download2 tasks, so writes here are seen by them.
 */
package app.download2

import android.app.Activity
import android.os.Handler
import app.auth.PlaybackTracker
import app.databinding.SettingsBinding
import app.sheet.ActionSheetDialog
import app.scope.ActivityScope
import kotlin.jvm.internal.Ref
import com.garvenix.orgs.R

class ProgressPoller(
    private val offset: Int,
    private val step: Int,
    private val delta: Int,
    private val views: SettingsBinding,
    private val tracker: PlaybackTracker,
    private val reporter: ActivityScope,
    private val session: ActionSheetDialog,
    private val activity: Activity,
    private val handler: Handler,
    private val key: String,
    private val cancelled: Ref.BooleanRef,
    private val finished: Ref.BooleanRef,
    private val paused: Ref.BooleanRef,
    private val ready: Ref.BooleanRef,
    private val loading: Ref.BooleanRef,
    private val failed: Ref.BooleanRef,
    private val position: Ref.IntRef,
    private val base: Ref.IntRef,
    private val limit: Ref.IntRef,
    private val maxIndex: Ref.IntRef,
    private val pendingJob: Ref.ObjectRef<app.home.HomeFragment?>,
    private val pendingRetry: Ref.ObjectRef<app.home.HomeFragment?>,
    private val lastTask: Ref.ObjectRef<app.home.HomeFragment?>
) : Runnable {
    override fun run() {
        // A cancelled flow returns before touching views or refs, so tasks still queued after
        // cancellation have no effect.
        if (cancelled.element) return
        // Example: offset 2, step 3, base 1 and delta 1 give 5; with a limit of 4 the position is
        // clamped to 4, and with a limit of 6 it stays 5.
        val elapsed = offset + step + base.element - delta
        position.element = if (elapsed > limit.element) limit.element else elapsed
        DownloadDialogs.updateProgressDots(views, activity, limit, position)
        // At or past the limit the unlock finishes immediately; below it the flow retries.
        if (position.element >= limit.element) {
            DownloadDialogs.finishUnlock(cancelled, activity, pendingJob, handler, key, session, tracker, immediate = true)
        } else {
            // The shown count is one-based, so position 2 with limit 4 reads as 3 of 4.
            val dotsLabel = activity.getString(R.string.ad_progress_dots, position.element + 1, limit.element)
            views.notificationsSwitch.text = dotsLabel
            DownloadDialogs.retryUnlock(
                pendingJob, cancelled, finished, maxIndex, paused, views, activity,
                position, limit, reporter, ready, pendingRetry, handler, loading, failed,
                lastTask, key, session, tracker
            )
        }
    }
}
