/*
 * Keeps a TextView weakly and captures its end drawable, drawable padding and content description
 * when constructed, so restoreView can put them back. As an attach listener it finds the view
 * tree's lifecycle on attach, observes it and re-checks the pulse, and on detach stops the pulse
 * and drops the observer. Every lifecycle event calls updateAnimation, which starts or stops the
 * single shared animator. The badge drawable calls its SwitchTask on each draw.
 */
package app.ui2

import android.animation.ValueAnimator
import android.os.Build
import android.provider.Settings
import android.view.MotionEvent
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.EditText
import android.widget.TextView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.findViewTreeLifecycleOwner
import app.diagnostics.SwitchTask
import androidx.core.view.ViewCompat
import app.ui.AnimatorUpdateHandler
import com.garvenix.orgs.data.model.NameBadge
import java.lang.ref.WeakReference

/**
 * Shows a name badge at the end of a [TextView] and pulses it while the view is shown and its
 * lifecycle is at least started. [restoreView] puts back the original end drawable, padding
 * and content description.
 */
class NameBadgeAttacher(
    view: TextView,
    val badge: NameBadge,
    @JvmField
    val onClick: ((TextView) -> Any?)?
) : View.OnAttachStateChangeListener, LifecycleEventObserver {

    val viewRef = WeakReference(view)
    val originalDescription: CharSequence? = view.contentDescription
    val originalEndDrawable = view.compoundDrawablesRelative[2]
    val originalDrawablePadding = view.compoundDrawablePadding
    val badgeDrawable = NameBadgeDrawable(badge, SwitchTask(13, this))
    var lifecycleRef: WeakReference<Lifecycle>? = null
    var animator: ValueAnimator? = null
    /**
     * -1 means no importance was saved, so restoreView leaves both importance settings untouched.
     */
    var originalImportance = -1
    var touchListenerAttached = false
    var scaleStart = 0f
    var scaleEnd = 0f
    @JvmField var pressed = false
    @JvmField var downX = 0f
    @JvmField var downY = 0f

    /** Whether the touch falls on the badge, which sits at the end side of the text. */
    fun isTouchOnBadge(view: TextView, event: MotionEvent): Boolean {
        val isRtl = view.layoutDirection == View.LAYOUT_DIRECTION_RTL
        var hit = false
        val width = view.width.toFloat()
        // In RTL the badge span starts at paddingLeft; in LTR it is moved to the end below.
        var start = view.paddingLeft.toFloat()
        val paddingRight = view.paddingRight.toFloat()
        val badgeWidth = badgeDrawable.bounds.width().toFloat()
        val x = event.x
        val y = event.y
        val height = view.height.toFloat()
        // A zero-sized view or badge, or a touch outside the view, is always a miss. Only the
        // horizontal span is tested against the badge, so any y inside the view counts.
        if (!(width <= 0f) && !(badgeWidth <= 0f) && !(height <= 0f) &&
            !(x < 0f) && !(x > width) && !(y < 0f) && !(y > height)
        ) {
            if (!isRtl) {
                // Example: width 300, paddingRight 16 and badge width 48 give a span of 236..284,
                // so x=250 hits and x=290 misses.
                start = width - paddingRight - badgeWidth
            }
            if (x >= start && x <= start + badgeWidth) {
                hit = true
            }
        }
        return hit
    }

    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        updateAnimation()
    }

    fun restoreView() {
        stopAnimation()
        // The observer is removed before the reference is dropped, so later lifecycle events
        // cannot restart the pulse.
        lifecycleRef?.get()?.removeObserver(this)
        lifecycleRef = null
        val view = viewRef.get()
        if (view != null) {
            view.removeOnAttachStateChangeListener(this)
            val drawables = view.compoundDrawablesRelative
            // Restores only while the badge is still the end drawable; if another drawable
            // replaced it, the view's drawables, padding and description are left alone.
            if (drawables[2] === badgeDrawable) {
                touchListenerAttached = false
                // The touch listener is cleared only for views that are not EditText and only when
                // onClick was given.
                if (view !is EditText && onClick != null) {
                    view.setOnTouchListener(null)
                }
                if (originalImportance != -1) {
                    ViewCompat.removeAccessibilityAction(view, originalImportance)
                }
                view.setCompoundDrawablesRelative(drawables[0], drawables[1], originalEndDrawable, drawables[3])
                view.compoundDrawablePadding = originalDrawablePadding
                view.contentDescription = originalDescription
            }
        }
        // Runs even when the view has been collected, so the drawable stops reaching the view.
        badgeDrawable.callback = null
    }

    fun stopAnimation() {
        val current = animator
        // The field is cleared and listeners are removed before cancel, so no update listener runs
        // for the cancelled animator.
        animator = null
        current?.removeAllUpdateListeners()
        current?.cancel()
        // Resets scale and redraws only when the scale differs from 1, so stopping an idle badge
        // costs no invalidate.
        if (badgeDrawable.scale != 1f) {
            badgeDrawable.scale = 1f
            badgeDrawable.invalidateSelf()
        }
    }

    fun updateAnimation() {
        val view = viewRef.get()
        // All of these conditions must hold to start or keep the pulse; any failure falls through
        // to stopAnimation.
        if (view != null && view.isAttachedToWindow && view.isShown && badge.animated) {
            val lifecycle = lifecycleRef?.get()
            if (lifecycle != null && lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
                // From API 26 ValueAnimator is asked directly. Earlier versions read the global
                // animator duration scale, and a scale of 0 or a failed read counts as disabled.
                val animatorsEnabled = if (Build.VERSION.SDK_INT >= 26) {
                    ValueAnimator.areAnimatorsEnabled()
                } else {
                    runCatching {
                        Settings.Global.getFloat(view.context.contentResolver, "animator_duration_scale", 1f) > 0f
                    }.getOrDefault(false)
                }
                if (animatorsEnabled) {
                    // A running animator is kept, so repeated lifecycle events never stack
                    // animators.
                    if (animator != null) return
                    // The scale goes 1 → 1.06 → 1 over 2200 ms and repeats forever.
                    // AnimatorUpdateHandler(1, this) receives each frame.
                    val created = ValueAnimator.ofFloat(1f, 1.06f, 1f)
                    created.duration = 2200L
                    created.repeatCount = ValueAnimator.INFINITE
                    created.interpolator = AccelerateDecelerateInterpolator()
                    created.addUpdateListener(AnimatorUpdateHandler(1, this))
                    created.start()
                    animator = created
                    return
                }
            }
        }
        stopAnimation()
    }

    override fun onViewAttachedToWindow(v: View) {
        // Any earlier observer is dropped first, so attaching again never registers twice.
        lifecycleRef?.get()?.removeObserver(this)
        val lifecycle = v.findViewTreeLifecycleOwner()?.lifecycle
        lifecycleRef = if (lifecycle != null) WeakReference(lifecycle) else null
        lifecycle?.addObserver(this)
        updateAnimation()
    }

    override fun onViewDetachedFromWindow(v: View) {
        // Stops the pulse before dropping the lifecycle, so a detached view keeps no running
        // animator.
        stopAnimation()
        lifecycleRef?.get()?.removeObserver(this)
        lifecycleRef = null
    }
}
