/*
 * Holds the state of one image load bound to an ImageView. The view is kept weakly and exposed
 * only while ImageLoader.viewRequests still maps it to this request, so a newer load on the same
 * view disowns older ones. complete and cancel are both one-shot, guarded by the shared cancelled
 * flag. Both remove the timeout, drop the view mapping, dispose the overlay handle and release the
 * callback, but only complete invokes it.
 */
package app.artwork

import android.widget.ImageView
import app.ui2.AnchoredOverlays
import com.bumptech.glide.Glide
import java.lang.ref.WeakReference

/**
 * Tracks a pending image load for a single view. Allows cancellation when
 * the view is recycled so stale images don't appear on repurposed list items.
 */
class ImageRequest(
    view: ImageView,
    val url: String,
    val width: Int,
    val height: Int,
    val circleCrop: Boolean,
    saveCurrentAsPlaceholder: Boolean,
    val centerInside: Boolean,
    private val placeholderResId: Int,
    private var callback: ((Boolean) -> Unit)?,
) : Cancelable {
    private val viewRef = WeakReference(view)
    /**
     * Null once the view is collected or a newer request has replaced this one in the map.
     */
    val view: ImageView? get() = viewRef.get()?.takeIf { ImageLoader.viewRequests[it]?.get() === this }
    /**
     * Captured at construction, before any Glide clear, so the previously shown image can be
     * restored on failure.
     */
    val placeholder = if (saveCurrentAsPlaceholder) view.drawable else null
    private var cancelled = false
    val transitionRequest = AnchoredOverlays.acquireOverlayHandle(view)
    /**
     * Posted by ImageLoader with a 30s delay; if it fires, the load ends as a failure.
     */
    val timeoutRunnable = Runnable { complete(success = false) }

    /**
     * Complete this request and report [success] to the callback, optionally
     * clearing the view back to its placeholder. No-op if already completed or cancelled.
     */
    fun complete(success: Boolean, clearExisting: Boolean = true) {
        if (cancelled) return
        // A superseded or collected view turns completion into a cancel, so the callback is never
        // invoked.
        val view = this.view ?: run { cancel(); return }
        // Set before the callback runs, so a re-entrant complete or cancel from inside it does
        // nothing.
        cancelled = true

        ImageLoader.mainHandler.removeCallbacks(timeoutRunnable)
        ImageLoader.viewRequests.remove(view)

        // Success passes false here so the image Glide just set stays on screen.
        if (clearExisting) {
            Glide.with(view.context.applicationContext).clear(view)
            // Restore order: the saved drawable first, then the resource id (0 means none),
            // otherwise blank.
            when {
                placeholder != null -> view.setImageDrawable(placeholder)
                placeholderResId != 0 -> view.setImageResource(placeholderResId)
                else -> view.setImageDrawable(null)
            }
        }

        transitionRequest?.dispose()
        // Cleared before invoking so the callback runs at most once.
        val cb = callback
        callback = null
        cb?.invoke(success)
    }

    /**
     * Unlike complete, this releases the callback without calling it.
     */
    override fun cancel() {
        if (cancelled) return
        cancelled = true
        ImageLoader.mainHandler.removeCallbacks(timeoutRunnable)
        view?.let { v ->
            ImageLoader.viewRequests.remove(v)
            Glide.with(v.context.applicationContext).clear(v)
        }
        transitionRequest?.dispose()
        callback = null
    }

}
