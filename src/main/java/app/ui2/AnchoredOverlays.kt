/*
 * Keeps one lifecycle guard per anchor view and lets image views find the nearest guard above
 * them. setAnchorOverlay adds or drops the guard for an anchor. acquireOverlayHandle walks up the
 * view tree from an image view and registers a numbered request handle with the first live guard,
 * but only when that guard is kept alive.
 */
package app.ui2

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import java.util.WeakHashMap

object AnchoredOverlays {

    /**
     * Weak keys let an anchor be garbage-collected without its entry being removed first.
     */
    val overlays = WeakHashMap<View, ContentLifecycleGuard>()

    fun createOverlay(content: ViewGroup, keepAlive: Boolean = false) = ContentLifecycleGuard(content, released = false, keepAlive = keepAlive)

    /**
     * kind marks the arguments left at their defaults, as the callers pass it: with bit 2 set, show
     * keeps its default (true) and the flag passed is not read; with 4 alone, the flag is show.
     */
    fun setAnchorOverlay(kind: Int, anchor: View, show: Boolean = true) {
        anchor.visibility = View.GONE
        if (show || kind and 2 != 0) {
            val parent = anchor.parent as? ViewGroup ?: return
            if (overlays[anchor] == null) {
                overlays[anchor] = createOverlay(parent)
            }
        } else {
            overlays.remove(anchor)?.requestPreDraw()
        }
    }

    fun acquireOverlayHandle(view: ImageView): ImageRequestHandle? {
        val guards = ContentLifecycleGuard.attachedGuards
        var current = view as View?
        while (current != null) {
            val guard = (current as? ViewGroup)?.let { guards[it] }
            if (guard != null && !guard.released) {
                // The nearest unreleased guard decides the result: without keepAlive the search
                // stops with no handle, and guards further up are never tried.
                if (!guard.keepAlive) return null
                val counter = guard.requests
                val id = ++counter.count
                val handle = ImageRequestHandle(guard, view, id)
                guard.pendingActions.add(handle)
                return handle
            }
            current = current.parent as? View
        }
        return null
    }
}
