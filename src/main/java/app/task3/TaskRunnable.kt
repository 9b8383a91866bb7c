/*
 * Runs one of many unrelated deferred actions, chosen by the kind number given at construction,
 * against a single target object. Each branch casts the target to the type that kind expects and
 * then calls into it: retrying playback, releasing surfaces, settling sheets and drawers, loading
 * an emoji font, uploading events, restoring fragment state or starting ads. The runnable holds no
 * state of its own beyond kind and target, so one instance can be posted and run more than once.
 */
package app.task3

import android.app.Application
import android.os.Process
import android.os.Trace
import android.webkit.WebSettings
import androidx.drawerlayout.widget.DrawerLayout
import androidx.lifecycle.Lifecycle
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.work.CoroutineWorker
import app.activity.DeferredRunner
import app.activity.PendingTask
import app.ads.AdManager
import app.ads.AdsInitListener
import app.callbacks.ResultCallback
import app.cast.CastDevicePicker
import app.ui.ActionSheetDialog
import app.drawer.DrawerParams
import app.drawer.PeekRunnable
import app.emoji.EmojiFontProvider
import app.endicons.ClearTextDelegate
import app.endicons.DropdownDelegate
import app.errors.HashCombiner
import app.fragments.BoxWriter
import androidx.fragment.app.FragmentActivity as HostActivity
import app.fragments.HostFragment
import app.futures.CancelledState
import app.home.SheetTask
import app.media.RefCounter
import app.player.ComponentListener
import app.playback.PlaybackLoader
import app.playback.StreamController
import app.selector.ExecutorHolder
import app.selectorasync.ExecutorHolderAsync
import app.storage.TransactionRunner
import app.tasks.DeferredTask
import transport.DatabaseAction
import app.transport.EventUploader
import app.typeface.TypefaceFactory
import app.jobs.BaseActivity
import app.util.AppHelpers
import app.video.SurfaceTextureHolder
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.internal.ads.Am
import com.google.android.gms.internal.measurement.z1_2
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.sidesheet.SideSheetBehavior
import com.google.android.material.textfield.TextInputLayout
import java.util.concurrent.CopyOnWriteArrayList
import org.conscrypt.metrics.StatsLogImpl

/**
 * The target must be the type that the kind's branch casts to; a mismatch throws
 * ClassCastException only when run() executes, not when the object is built.
 */
class TaskRunnable(val kind:Int, val target:Any):Runnable {
    override fun run() {
        when (kind) {
            0 -> {
                val t = target as EpisodeRetryAction
                t.event.getAction()
                t.callback.onResult(null)
            }
            1 -> (target as com.google.android.material.timepicker.e_2).m()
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
            13 -> (target as SwipeRefreshLayout).l()
            14 -> {
                val t = target as Am
                val activity = t.I as BaseActivity
                // c() is skipped once the activity is finishing.
                if (!activity.isFinishing()) t.c()
            }
            15 -> (target as DrawerLayout).closeDrawers()
            16 -> {
                val t = target as PeekRunnable
                val offset = t.dragHelper.edgeSize
                val left = t.gravity == 3
                val drawer = t.drawerLayout
                val parallaxView = if (left) drawer.e(3) else drawer.e(5)
                // For a left drawer 300 px wide with an edge size of 20, the peek position is -300
                // + 20 = -280; for a right drawer in a 1080 px layout it is 1080 - 20 = 1060.
                val peekDistance = if (left) (if (parallaxView != null) -parallaxView.width else 0) + offset else drawer.getWidth() - offset
                // A move is needed only if the drawer is still hidden beyond the peek position:
                // left edge below -280 on the left, or above 1060 on the right.
                val needsMove = parallaxView != null && ((left && parallaxView.left < peekDistance) || (!left && parallaxView.left > peekDistance))
                if (needsMove && drawer.h(parallaxView) == 0) {
                    val lp = parallaxView!!.layoutParams as DrawerParams
                    t.dragHelper.smoothSlideViewTo(parallaxView, peekDistance, parallaxView.top)
                    lp.isPeeking = true
                    drawer.invalidate()
                    val other = drawer.e(if (left) 5 else 3)
                    // The drawer on the opposite side is passed to b(), so only one side peeks.
                    if (other != null) drawer.b(other)
                    // A single ACTION_CANCEL goes to every child, and d0 then blocks repeats; the
                    // event is recycled because it came from the obtain() pool.
                    if (!drawer.d0) {
                        val now = android.os.SystemClock.uptimeMillis()
                        val event = android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_CANCEL, 0f, 0f, 0)
                        for (i in 0 until drawer.childCount) drawer.getChildAt(i).dispatchTouchEvent(event)
                        event.recycle()
                        drawer.d0 = true
                    }
                }
            }
            17 -> {
                val l = target as EmojiFontProvider
                // Returns without fetching when no callback is registered.
                synchronized(l.lock) { l.callback ?: return }
                try {
                    val result = l.fetchFont()
                    if (result.resultCode == 2) synchronized(l.lock) { }
                    // Any non-zero code becomes an error, e.g. code 1 throws "fetchFonts result is
                    // not OK. (1)", which the catch below hands to the failure callback.
                    if (result.resultCode != 0) throw RuntimeException("fetchFonts result is not OK. (" + result.resultCode + ")")
                    val builder = try {
                        // Every beginSection is closed in a finally block, so trace sections stay
                        // balanced even when loading throws.
                        Trace.beginSection("EmojiCompat.FontRequestEmojiCompatConfig.buildTypeface")
                        val context = l.context
                        val fonts = arrayOf(result)
                        AppHelpers.beginTraceSection("TypefaceCompat.createFromFontInfo")
                        val typeface = try {
                            TypefaceFactory.impl.t(context, fonts, 0)
                        } finally {
                            Trace.endSection()
                        }
                        val byteBuffer = com.bumptech.glide.d_2.z(l.context, result.uri)
                        if (byteBuffer == null || typeface == null) throw RuntimeException("Unable to open file.")
                        Trace.beginSection("EmojiCompat.MetadataRepo.create")
                        try {
                            CardBinding(typeface, z1_2.o(byteBuffer))
                        } finally {
                            Trace.endSection()
                        }
                    } finally {
                        Trace.endSection()
                    }
                    // The callback is read again under the lock, so one cleared while loading is
                    // skipped; cleanUp runs on both success and failure.
                    synchronized(l.lock) { l.callback?.E(builder) }
                    l.cleanUp()
                } catch (cause: Throwable) {
                    synchronized(l.lock) { l.callback?.D(cause) }
                    l.cleanUp()
                }
            }
            18 -> StatsLogImpl.b(target as StatsLogImpl)
            19 -> {
                val t = target as EventUploader
                // The uploader is wrapped as a kind-1 action and run inside the guard's critical
                // section.
                val a = DatabaseAction(1, t)
                (t.guard as TransactionRunner).runCriticalSection(a)
            }
            20 -> {
                val h = target as SheetTask
                // The flag is cleared before anything else so scheduleUpdate can post this task
                // again.
                h.pending = false
                val a = h.target as SideSheetBehavior<*>
                val drawer = a.i
                if (drawer != null && drawer.shouldKeepSettling()) {
                    h.scheduleUpdate(h.count)
                } else if (a.h == 2) {
                    a.w(h.count)
                }
            }
            21 -> {
                val t = target as HostFragment
                // Saved state is restored once and then dropped, so a second run passes null.
                t.childManager.stateRestorer.restore(t.savedState)
                t.savedState = null
            }
            22 -> {
                val iterator = (target as BoxWriter).entries.iterator()
                // Any leftover entry turns into a thrown error; an empty collection is a normal
                // finish.
                if (iterator.hasNext()) throw HashCombiner.toError(iterator)
            }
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
            26 -> {
                val t = target as CoroutineWorker
                if (t.M.H is CancelledState) t.L.c(null)
            }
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
