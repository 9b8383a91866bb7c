/*
 * Runnable that, unless the shared cancelled flag is set, completes the unlock at once through
 * DownloadDialogs.finishUnlock with its activity, pending job, handler, key, dialog and tracker.
 */
package app.download2

import android.app.Activity
import android.os.Handler
import app.auth.PlaybackTracker
import app.sheet.ActionSheetDialog
import kotlin.jvm.internal.Ref

class FinishTask(
    private val cancelled: Ref.BooleanRef,
    private val activity: Activity,
    private val pendingJob: Ref.ObjectRef<app.home.HomeFragment?>,
    private val handler: Handler,
    private val key: String,
    private val session: ActionSheetDialog,
    private val tracker: PlaybackTracker
) : Runnable {
    override fun run() {
        if (cancelled.element) return
        DownloadDialogs.finishUnlock(cancelled, activity, pendingJob, handler, key, session, tracker, immediate = true)
    }
}
