/*
 * Runs one of many unrelated deferred actions, chosen by an integer kind, so a single Runnable
 * class can be posted to handlers, executors and future listeners. Each kind casts target to the
 * type it expects, so a mismatched kind and target fails with a ClassCastException when run. Kind
 * 0 is the debounced check that NetworkMonitor posts. Kind 2 cancels a job.
 * Kinds 1, 5, 21, 27 and the carousel default, copies of WorkManager's, Media3's, lifecycle's and material's internals that nothing builds, are not kept.
 * Kinds 6, 7, 9, 12, 13, 15 and 23 (list binding, playback timer, controls, selection, state updater, holder rebind, overlay redraw) name classes or members that exist nowhere and only 23 is built, with a MediaPreviewDialog that has none of them; they are not kept.
 */
package app.panel

import android.graphics.Rect
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.media3.ui.DefaultTimeBar
import androidx.media3.ui.PlayerView
import com.garvenix.orgs.ui.account.ProfileActivity
import com.garvenix.orgs.ui.account.ReportThreadActivity
import com.garvenix.orgs.ui.common.FocusSafeRecyclerView
import com.garvenix.orgs.ui.common.ZoomImageView
import com.garvenix.orgs.ui.guard.BanActivity
import com.garvenix.orgs.ui.library.HistoryActivity
import app.channel.LiveChannelPresenter
import app.channelfilter.ChannelDirectoryFragment
import app.library.GuardController
import app.library.LocalizedStrings
import app.download2.DownloadsFragment
import app.ads.AdManager
import app.detail.FocusBorderDecoration
import app.ui2.ContentLifecycleGuard
import app.ui2.ImageRequestHandle
import app.ui2.ServerSnackbarController
import app.ui2.SupportImageHolder
import app.viewutil.ViewTree
import kotlinx.coroutines.Job
import com.garvenix.orgs.R

/** Runs one of several deferred actions on [target], selected by [kind]. */
class ActionRunnable(val kind: Int, val target: Any?) : Runnable {

    override fun run() {
        when (kind) {
            0 -> {
                val monitor = target as NetworkMonitor
                // close removes only callbacks still queued, so a check that was already dequeued
                // reads closed here to avoid calling onChange after close.
                if (!monitor.closed) {
                    monitor.onChange.invoke()
                }
            }
            2 -> (target as Job).cancel(null)
            3 -> {
                val activity = target as ProfileActivity
                val binding = activity.binding
                val width = (activity.binding.messageText as TextView).width
                val height = (activity.binding.messageText as TextView).height
                // The rectangle is in the view's own coordinates, so starting at 0,0 with the
                // view's size asks the parents to bring the whole text view on screen.
                val rect = Rect(0, 0, width, height)
                (binding.messageText as TextView).requestRectangleOnScreen(rect, true)
            }
            4 -> {
                val activity = target as ReportThreadActivity
                // Scrolls to the last item; the size check avoids passing -1 for an empty list.
                if (activity.messageAdapter.itemCount > 0) {
                    val binding = activity.binding
                    val lastPosition = activity.messageAdapter.itemCount - 1
                    (binding.messageList as FocusSafeRecyclerView).scrollToPosition(lastPosition)
                }
            }
            8 -> (target as DefaultTimeBar).hideScrubber(false)
            10 -> (target as PlayerView).invalidate()
            11 -> {
                val presenter = target as LiveChannelPresenter
                // The auto-hide: hides the controls only while a player is attached and the frame
                // is expanded; in any other state they keep their visibility.
                if (presenter.player != null && !presenter.binding.frame.collapsed) {
                    presenter.controlsShown = false
                    presenter.updateControlVisibility()
                }
            }
            14 -> {
                val fragment = target as ChannelDirectoryFragment
                val binding = fragment.binding
                // The native ad is shown only while both the fragment's binding and its host
                // activity still exist when this runs.
                if (binding != null) {
                    val activity = fragment.activity
                    if (activity != null) {
                        AdManager.showNative(activity, "tv_list_native", binding.adContainer)
                    }
                }
            }
            16 -> ((target as kotlin.jvm.internal.Ref.ObjectRef<*>).element as () -> Any?).invoke()
            17 -> {
                val holder = target as SupportImageHolder
                if (holder.loading) {
                    holder.updateImage()
                }
            }
            18 -> {
                val guard = target as ContentLifecycleGuard
                // ran is set before the cancelled check, so it is true even for a released guard.
                guard.ran = true
                if (!guard.released) {
                    if (guard.keepAlive) {
                        val group = guard.contentRef.get() as ViewGroup?
                        val snapshot = guard.pendingActions.toList()
                        val matching = ArrayList<ImageRequestHandle>()
                        for (entry in snapshot) {
                            // A cleared root reference matches no entry, yet the guard is still
                            // cleared below.
                            if (!entry.disposed && group != null) {
                                if (ViewTree.isInside(entry.viewRef.get() as View?, group)) {
                                    matching.add(entry)
                                }
                            }
                        }
                        // Matches are collected first and their callbacks run in a second pass,
                        // after the whole snapshot has been checked.
                        for (entry in matching) {
                            entry.onDispose?.invoke()
                        }
                        guard.release()
                    } else {
                        val placeholder = guard.overlay
                        if (placeholder != null) {
                            // A disabled guard keeps its entries and only updates the placeholder:
                            // new text, the animation re-checked (text stops it), then a redraw of its drawable.
                            placeholder.text = LocalizedStrings.getString(R.string.placeholder_text)
                            placeholder.startAnimation()
                            placeholder.drawable.invalidateSelf()
                        }
                    }
                }
            }
            19 -> (target as ServerSnackbarController).refresh()
            20 -> (target as ZoomImageView).fitImage()
            22 -> {
                val decoration = target as FocusBorderDecoration
                decoration.resetAnimation(decoration._attachedRecycler)
            }
            24 -> {
                val fragment = target as DownloadsFragment
                val binding = fragment.binding
                if (binding != null) {
                    val activity = fragment.activity
                    if (activity != null) {
                        AdManager.showNative(activity, "movies_list_native", binding.adContainer as FrameLayout)
                    }
                }
            }
            25 -> {
                // The global ban flag is read once: a lifted ban finishes the screen, and a
                // standing ban refreshes it unless the activity is already destroyed.
                val banned = GuardController.isBanned
                val activity = target as BanActivity
                if (!banned) {
                    activity.finish()
                } else if (!activity.isDestroyed) {
                    activity.refresh()
                }
            }
            26 -> {
                val activity = target as HistoryActivity
                // Refresh is skipped before the adapter exists or while the activity is finishing.
                if (activity.adapter != null && !activity.isFinishing) {
                    activity.refreshList()
                }
            }
        }
    }
}
