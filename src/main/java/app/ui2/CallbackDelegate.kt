/*
 * Routes a Drawable's invalidate, schedule and unschedule requests by kind. Kind 0 goes to the
 * weakly held view of a NameBadgeAttacher target. Kind 1 goes to a target that is itself a
 * Drawable.Callback. Any other kind goes to a Drawable's own self-methods. The target is
 * cast on every call, so its type must match kind.
 */
package app.ui2

import android.graphics.drawable.Drawable

/** Delegates Drawable callback calls to its configured target. */
class CallbackDelegate(
    val kind: Int,
    var target: Any?
) : Drawable.Callback {

    /**
     * Gives kind 1 with no target, so every call does nothing until target is set.
     */
    constructor() : this(1, null)

    private fun detachDrawable(drawable: Drawable) = Unit

    override fun invalidateDrawable(drawable: Drawable) {
        when (kind) {
            0 -> (target as NameBadgeAttacher).viewRef.get()?.invalidateDrawable(drawable)
            // Kind 1 drops invalidation even when a target is set; only scheduling is passed on.
            1 -> Unit
            else -> (target as Drawable).invalidateSelf()
        }
    }

    override fun scheduleDrawable(drawable: Drawable, runnable: Runnable, delayMillis: Long) {
        when (kind) {
            0 -> (target as NameBadgeAttacher).viewRef.get()?.scheduleDrawable(drawable, runnable, delayMillis)
            1 -> (target as Drawable.Callback?)?.scheduleDrawable(drawable, runnable, delayMillis)
            else -> (target as Drawable).scheduleSelf(runnable, delayMillis)
        }
    }

    override fun unscheduleDrawable(drawable: Drawable, runnable: Runnable) {
        when (kind) {
            0 -> (target as NameBadgeAttacher).viewRef.get()?.unscheduleDrawable(drawable, runnable)
            1 -> (target as Drawable.Callback?)?.unscheduleDrawable(drawable, runnable)
            else -> (target as Drawable).unscheduleSelf(runnable)
        }
    }
}
