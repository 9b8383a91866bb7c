/*
 * The reward step StateTask hands to DownloadDialogs.runUnlockAd when the series of ads could not
 * show its own (kind 1: a show failed; kind 2: none was left to load while the user waited). Both
 * kinds end the gate's request and let the download go on; they differ only in which shared Refs
 * StateTask passes at each position.
 */
package app.download2

import android.app.Activity
import android.os.Handler
import app.auth.PlaybackTracker
import app.databinding.SettingsBinding
import app.sheet.ActionSheetDialog
import kotlin.jvm.internal.Ref

internal class ReplayListener(
    private val cancelled: Ref.BooleanRef,
    private val index: Ref.IntRef,
    private val views: SettingsBinding,
    private val activity: Activity,
    private val paused: Ref.BooleanRef,
    private val pendingJob: Ref.ObjectRef<app.home.HomeFragment?>,
    private val handler: Handler,
    private val retryJob: Ref.ObjectRef<app.home.HomeFragment?>,
    private val loading: Ref.BooleanRef,
    private val ready: Ref.BooleanRef,
    private val done: Ref.BooleanRef,
    private val failed: Ref.BooleanRef,
    private val lastJob: Ref.ObjectRef<app.home.HomeFragment?>,
    private val key: String,
    private val session: ActionSheetDialog,
    private val tracker: PlaybackTracker,
    private val kind: Int
) : () -> Unit {
    override fun invoke() {
        DownloadDialogs.finishUnlock(cancelled, activity, pendingJob, handler, key, session, tracker, true)
    }
}
