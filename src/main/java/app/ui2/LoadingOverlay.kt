/*
 * Covers a view group with a loading drawable drawn in its overlay while its children are hidden,
 * and puts everything back on dispose. Construction saves the root's accessibility and enabled
 * state, adds the drawable and registers attach, pre-draw and lifecycle callbacks. Each pre-draw
 * hides any new child, sizes the drawable and asks to animate. Animating means being registered in
 * LoadingMaskRegistry, which shares one endless animator across overlays; stop, detach or a failed
 * check unregisters, and lifecycle destroy disposes.
 */
package app.ui2

import android.animation.ValueAnimator
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import androidx.core.content.ContextCompat
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.findViewTreeLifecycleOwner
import java.lang.ref.WeakReference
import java.util.WeakHashMap

class LoadingOverlay(view: View?, root: ViewGroup) : View.OnAttachStateChangeListener, DefaultLifecycleObserver, ViewTreeObserver.OnPreDrawListener {
    val rootRef = WeakReference(root)
    val targetRef = WeakReference(view)
    /**
     * Maps each hidden child to the visibility it had before, for dispose to restore; weak keys
     * let removed children be collected.
     */
    val hiddenViews = WeakHashMap<View, Int>()
    val savedImportance = root.importantForAccessibility
    val savedEnabled = root.isEnabled
    var text: String = ""
    val paint = Paint(1)
    val colorLight = ContextCompat.getColor(root.context, 2131100479)
    val colorDark = ContextCompat.getColor(root.context, 2131100481)
    val colorAccent = ContextCompat.getColor(root.context, 2131100503)
    val density = root.resources.displayMetrics.density
    val drawable = BackgroundDrawable(this)
    var progress = 0F
    var lifecycleOwner: LifecycleOwner? = null
    var disposed = false

    init {
        // Hides the root and its subtree from accessibility and blocks input while loading.
        root.setImportantForAccessibility(4)
        root.isEnabled = false
        root.overlay.add(drawable)
        root.addOnAttachStateChangeListener(this)
        root.viewTreeObserver.addOnPreDrawListener(this)
        updateLifecycleOwner()
        // Runs the first pass at once so children are hidden before the first frame draws.
        onPreDraw()
    }

    fun updateLifecycleOwner() {
        val root = rootRef.get()
        val owner = root?.findViewTreeLifecycleOwner()
        // A changed owner moves the observer, so only one lifecycle feeds this overlay at a time.
        if (owner !== lifecycleOwner) {
            lifecycleOwner?.let { it.lifecycle?.removeObserver(this) }
            lifecycleOwner = owner
            owner?.let { it.lifecycle?.addObserver(this) }
        }
    }

    fun canAnimate(): Boolean {
        val root = rootRef.get()
        if (root == null) {
            return false
        }
        // Animates only while not disposed, with an empty text, attached and shown, and at least
        // STARTED or with no lifecycle; a failed settings read counts as off.
        val lifecycle = lifecycleOwner?.lifecycle
        val state = lifecycle?.currentState
        // Skip the animation when system animations are turned off
        return !disposed && text.isEmpty() && root.isAttachedToWindow && root.isShown &&
                (state == null || state.compareTo(Lifecycle.State.STARTED) >= 0) && runCatching {
            Settings.Global.getFloat(root.context.contentResolver, "animator_duration_scale", 1F) > 0F
        }.getOrElse { false }
    }

    fun startAnimation() {
        if (canAnimate()) {
            // Putting true again is harmless; only the first overlay creates the shared 1.3-second
            // endlessly repeating animator.
            LoadingMaskRegistry.activeMasks[this] = true
            if (LoadingMaskRegistry.currentAnimator == null) {
                val animator = ValueAnimator.ofFloat(0F, 1F)
                animator.duration = 1300L
                animator.repeatCount = -1
                animator.addUpdateListener(MaskAnimatorUpdateListener())
                animator.start()
                LoadingMaskRegistry.currentAnimator = animator
            }
        } else {
            // Any failed check unregisters this overlay from the shared registry.
            LoadingMaskRegistry.removeMask(this)
        }
    }

    fun dispose() {
        // Repeat calls stop here, so the restore below runs once.
        if (disposed) return
        disposed = true
        LoadingMaskRegistry.removeMask(this)
        val root = rootRef.get()
        root?.overlay?.remove(drawable)
        root?.removeOnAttachStateChangeListener(this)
        if (root?.viewTreeObserver?.isAlive == true) {
            root.viewTreeObserver.removeOnPreDrawListener(this)
        }
        lifecycleOwner?.lifecycle?.removeObserver(this)
        lifecycleOwner = null
        // Restores each child's recorded visibility, then the root's saved accessibility and
        // enabled state.
        hiddenViews.forEach { (view, visibility) -> view.visibility = visibility }
        hiddenViews.clear()
        root?.importantForAccessibility = savedImportance
        root?.isEnabled = savedEnabled
    }

    override fun onViewAttachedToWindow(view: View) {
        updateLifecycleOwner()
        startAnimation()
    }

    override fun onViewDetachedFromWindow(view: View) {
        LoadingMaskRegistry.removeMask(this)
    }

    override fun onPreDraw(): Boolean {
        val root = rootRef.get() ?: return true
        if (disposed) return true
        // A child already recorded and still invisible is skipped, so its first saved value is not
        // replaced by the hidden one; a child shown again is recorded afresh.
        for (index in 0 until root.childCount) {
            val child = root.getChildAt(index)
            // Remember each child's own visibility before hiding it under the overlay
            if (!hiddenViews.containsKey(child) || child.visibility != 4) {
                hiddenViews[child] = child.visibility
            }
            // Gone children stay gone, and the rest become invisible, keeping their layout space.
            if (child.visibility != 8) {
                child.visibility = 4
            }
        }
        // Resizing each frame makes the drawable follow the root's size.
        drawable.setBounds(0, 0, root.width, root.height)
        startAnimation()
        return true
    }

    override fun onStart(owner: LifecycleOwner) {
        startAnimation()
    }

    override fun onStop(owner: LifecycleOwner) {
        LoadingMaskRegistry.removeMask(this)
    }

    override fun onDestroy(owner: LifecycleOwner) {
        // A destroyed lifecycle ends the overlay for good, because disposed never resets.
        dispose()
    }

    companion object {
        fun drawRoundedRect(view: LoadingOverlay, canvas: Canvas, left: Float, top: Float, width: Float, height: Float) {
            // The corner radius is 8 dp, scaled by screen density.
            canvas.drawRoundRect(RectF(left, top, left + width, top + height), 8F * view.density, 8F * view.density, view.paint)
        }
    }
}
