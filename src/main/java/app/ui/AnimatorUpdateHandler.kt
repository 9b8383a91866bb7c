/*
 * Applies a ValueAnimator's current Float value to one of several target types on every frame,
 * with kind deciding which type target is cast to and which property it drives. Each branch reads
 * animatedValue as a Float, so the animator must emit Floats, and target must match kind or the
 * cast throws.
 * Kind 0, a copy of Media3's DefaultTimeBar scrubber animation (private fields), that nothing builds, is not kept.
 */
package app.ui

import android.animation.ValueAnimator
import android.view.View
import android.widget.TextView
import app.detail.PlaceholderView
import app.effects.AlphaHolder
import app.home.adapter.AnimatedViewHolder
import app.progress.ProgressHolder
import app.ui2.NameBadgeAttacher

// One update listener shared by several animations; kind selects the target's behaviour
class AnimatorUpdateHandler(val kind: Int, val target: Any) : ValueAnimator.AnimatorUpdateListener {
    override fun onAnimationUpdate(va: ValueAnimator) {
        when (kind) {
            1 -> {
                val attacher = target as NameBadgeAttacher
                val v = attacher.viewRef.get() as TextView?
                if (v == null || !v.isAttachedToWindow || !v.isShown) {
                    // Ends the animation once the referenced TextView is null, detached or not
                    // shown, so the badge is not redrawn for a view nobody can see.
                    attacher.stopAnimation()
                    return
                }
                val progress = va.animatedValue as Float
                attacher.badgeDrawable.scale = progress
                attacher.badgeDrawable.invalidateSelf()
            }
            2 -> {
                val value = va.animatedValue as Float
                val container = target as PlaceholderView
                (container.placeholderViews as ArrayList<View>).forEach { it.alpha = value }
            }
            3 -> {
                val holder = target as AlphaHolder
                val value = va.animatedValue as Float
                // The view takes an integer 0–255 alpha while holder.alpha keeps the raw fraction;
                // a value of 0.5 stores 127 on the view and 0.5 on the holder.
                holder.view.alpha = (value * 255).toInt()
                holder.alpha = value
            }
            4 -> {
                val value = va.animatedValue as Float
                val holder = target as AnimatedViewHolder
                (holder.binding.firstPlaceholder as View).alpha = value
                (holder.binding.secondPlaceholder as View).alpha = value
                (holder.binding.thirdPlaceholder as View).alpha = value
            }
            else -> {
                // Every kind outside 0 to 4 lands here, so any unknown kind treats target as a
                // ProgressHolder.
                val ph = target as ProgressHolder
                val value = va.animatedValue as Float
                ph.view.alpha = value
            }
        }
    }
}
