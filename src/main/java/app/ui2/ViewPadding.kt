/*
 * Pads a view by however far it reaches into the window's insets, on top of the padding it had
 * when first set up. applyPadding records that base padding once per view and keeps the latest
 * insets in a holder that two listeners share: the insets listener and the layout listener. Both
 * call updatePadding, which measures the overlap on screen against the activity's decor view.
 */
package app.ui2

import android.view.View
import androidx.core.view.OnApplyWindowInsetsListener
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import app.jobs.BaseActivity
import java.util.WeakHashMap
import kotlin.jvm.internal.Ref

object ViewPadding {
    /**
     * Weak keys let detached views be collected, and a repeat call only re-requests insets, so the
     * base padding is never captured twice.
     */
    val appliedViews = WeakHashMap<View, Boolean>()

    fun applyPadding(activity: BaseActivity, view: View) {
        if (appliedViews.put(view, true) != null) {
            ViewCompat.requestApplyInsets(view)
            return
        }

        val base = Padding(view.paddingLeft, view.paddingTop, view.paddingRight, view.paddingBottom)
        val decor = activity.window.decorView
        val cutoutRef = Ref.ObjectRef<WindowInsetsCompat?>()

        val listener = OnApplyWindowInsetsListener { _, insets ->
            cutoutRef.element = insets
            updatePadding(cutoutRef, view, decor, base)
            // The insets go back unconsumed, so the view's children still receive them.
            insets
        }

        ViewCompat.setOnApplyWindowInsetsListener(view, listener)

        val pending = Ref.BooleanRef()
        // The pending flag folds several layout changes into a single posted update.
        view.addOnLayoutChangeListener(View.OnLayoutChangeListener { v, _, _, _, _, _, _, _, _ ->
            if (!pending.element) {
                pending.element = true
                v.post {
                    pending.element = false
                    updatePadding(cutoutRef, view, decor, base)
                }
            }
        })

        view.post { view.requestApplyInsets() }
    }

    fun updatePadding(cutoutRef: Ref.ObjectRef<WindowInsetsCompat?>, view: View, anchor: View, base: Padding) {
        val cutout = cutoutRef.element ?: return
        // The overlap math needs both views laid out, and until then the padding stays as it is.
        if (view.width <= 0 || view.height <= 0 || anchor.width <= 0 || anchor.height <= 0) return

        val safe = cutout.getInsets(647)
        val viewLoc = IntArray(2)
        val anchorLoc = IntArray(2)
        view.getLocationOnScreen(viewLoc)
        anchor.getLocationOnScreen(anchorLoc)

        val anchorLeft = anchorLoc[0]
        val anchorTop = anchorLoc[1]
        val anchorRight = anchorLeft + anchor.width
        val anchorBottom = anchorLoc[1] + anchor.height

        val viewLeft = viewLoc[0]
        val viewTop = viewLoc[1]
        val viewRight = viewLeft + view.width
        val viewBottom = viewLoc[1] + view.height

        // How far each edge of the view reaches into the anchor's insets
        val cutLeft = (anchorLeft + safe.left - viewLeft).coerceAtLeast(0)
        val cutTop = (anchorTop + safe.top - viewTop).coerceAtLeast(0)
        val cutRight = (viewRight - (anchorRight - safe.right)).coerceAtLeast(0)
        val cutBottom = (viewBottom - (anchorBottom - safe.bottom)).coerceAtLeast(0)

        val padded = Padding(
            base.left + cutLeft,
            base.top + cutTop,
            base.right + cutRight,
            base.bottom + cutBottom
        )
        val current = Padding(view.paddingLeft, view.paddingTop, view.paddingRight, view.paddingBottom)
        // setPadding relayouts the view and fires the layout listener again, so only a differing
        // result is written.
        if (padded != current) {
            view.setPadding(padded.left, padded.top, padded.right, padded.bottom)
        }
    }
}
