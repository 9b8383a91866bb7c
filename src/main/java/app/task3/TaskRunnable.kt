/*
 * Runs one of many unrelated deferred actions, chosen by the kind number given at construction,
 * against a single target object. Each branch casts the target to the type that kind expects and
 * then calls into it: retrying playback, releasing surfaces, settling sheets and drawers, loading
 * an emoji font, uploading events, restoring fragment state or starting ads. The runnable holds no
 * state of its own beyond kind and target, so one instance can be posted and run more than once.
 * Kinds 1, 13, 16-22 and 26, copies of DrawerLayout, SwipeRefreshLayout, material, emoji2, conscrypt, datatransport, CoroutineWorker and Fragment internals that nothing builds, are not kept.
 * Kind 0 (its target type EpisodeRetryAction with event/callback exists nowhere; no file builds it) is removed.
 */
package app.task3

import android.app.Application
import android.os.Process
import android.webkit.WebSettings
import androidx.drawerlayout.widget.DrawerLayout
import androidx.lifecycle.Lifecycle
import app.activity.DeferredRunner
import app.activity.PendingTask
import app.ads.AdManager
import app.ads.AdsInitListener
import app.callbacks.ResultCallback
import app.cast.CastDevicePicker
import app.ui.ActionSheetDialog
import app.endicons.ClearTextDelegate
import app.endicons.DropdownDelegate
import androidx.fragment.app.FragmentActivity as HostActivity
import app.media.RefCounter
import app.player.ComponentListener
import app.playback.PlaybackLoader
import app.playback.StreamController
import app.selector.ExecutorHolder
import app.selectorasync.ExecutorHolderAsync
import app.tasks.DeferredTask
import app.jobs.BaseActivity
import app.video.SurfaceTextureHolder
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.internal.ads.Am
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.textfield.TextInputLayout
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The target must be the type that the kind's branch casts to; a mismatch throws
 * ClassCastException only when run() executes, not when the object is built.
 */
class TaskRunnable(val kind:Int, val target:Any):Runnable {
    override fun run() {
        when (kind) {
            2 -> (target as HostActivity).invalidateOptionsMenu()
            3 -> {
                val t = target as DeferredRunner
                // The pending runnable runs at most once per scheduling because it is cleared
                // afterwards; if run() throws, pending stays set.
                t.pending?.run()
                t.pending = null
            }
            4 -> PendingTask.execute(target as PendingTask)
            5 -> {
                val t = target as RefCounter
                // A count of 1 drops to 0 and triggers release; a count of 0 drops to -1 and
                // throws with message "-1", so release happens once per balanced acquire.
                t.count--
                if (t.count <= 0) {
                    if (t.count < 0) throw IllegalStateException(t.count.toString())
                    t.releaser.release()
                }
            }
            6 -> {
                val t = target as SurfaceTextureHolder
                val outputSurface = t.surface
                // Each listener's player is detached from the surface before the surface and its
                // texture are released, so no player still holds a released surface; the
                // copy-on-write list iterates a snapshot, so concurrent listener changes cannot
                // break the loop.
                if (outputSurface != null) for (listener in t.listeners as CopyOnWriteArrayList<ComponentListener>) listener.player.setOutputSurface(null)
                t.surfaceTexture?.release()
                outputSurface?.release()
                t.surfaceTexture = null
                t.surface = null
            }
            7 -> {
                val t = target as PlaybackLoader
                if (t.activity.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) t.showPicker(false)
            }
            8 -> {
                val t = target as StreamController
                // Retries only when the controller is still live and the key built now differs
                // from the stored one, so an unchanged session is left alone.
                if (!t.released && t.sessionKey != t.buildSessionKey()) t.retry()
            }
            9 -> {
                val t = target as BottomSheetBehavior<*>
                try {
                    // Any exception from this call is discarded, so the runnable never propagates
                    // it.
                    t.setState(BottomSheetBehavior.STATE_EXPANDED)
                } catch (e: Exception) {
                }
            }
            // Reports the failure to the selector callback with error code 3; kind 11 sends the
            // identical message for the async holder.
            10 -> (target as ExecutorHolder).getCallback().onError(ResultCallback(
                "Failed to launch the selector UI. Hint: ensure the `context` parameter is an Activity-based context.", 3))
            11 -> (target as ExecutorHolderAsync).getCallback().onError(ResultCallback(
                "Failed to launch the selector UI. Hint: ensure the `context` parameter is an Activity-based context.", 3))
            12 -> {
                val t = target as ActionSheetDialog
                try {
                    t.getBehavior().setState(BottomSheetBehavior.STATE_EXPANDED)
                } catch (e: Exception) {
                }
            }
            14 -> {
                val t = target as Am
                val activity = t.I as BaseActivity
                // c() is skipped once the activity is finishing.
                if (!activity.isFinishing()) t.c()
            }
            15 -> (target as DrawerLayout).closeDrawers()
            23 -> (target as ClearTextDelegate).animateIcon(true)
            24 -> {
                val t = target as DropdownDelegate
                val showing = t.autoComplete.isPopupShowing
                // The end icon and the stored flag both mirror whether the popup is showing at
                // this moment.
                t.setEndIconChecked(showing)
                t.popupShowing = showing
            }
            25 -> (target as TextInputLayout).editText?.requestLayout()
            27 -> {
                val t = target as Application
                // Priority 10 is the platform's background thread priority, so this startup work
                // yields to the UI.
                Process.setThreadPriority(10)
                // If the user agent cannot be read, the empty default matches nothing, major stays
                // null and ads stay enabled.
                val ua = runCatching { WebSettings.getDefaultUserAgent(t) }.getOrDefault("")
                // Ads stay disabled only when the WebView reports a Chrome version below 49
                val major = Regex("(?:^|\\s)Chrome/(\\d+)\\.").find(ua)?.groupValues?.getOrNull(1)?.toIntOrNull()
                AdManager.adsEnabled = major == null || major >= 49
                if (AdManager.adsEnabled) {
                    // Initialisation errors are swallowed; the follow-up task below is posted
                    // whether or not ads were started.
                    runCatching { MobileAds.initialize(t, AdsInitListener()) }
                }
                AdManager.mainHandler.post(DeferredTask(18))
            }
            28 -> {
                val manager = target as AdManager
                val activity = manager.getCurrentActivity()
                // Does nothing while no activity is current.
                if (activity != null) manager.showAppOpenOnResume(activity)
            }
            else -> (target as CastDevicePicker).refresh()
        }
    }
}
