/*
 * Attaches a name badge as the end compound drawable of a TextView, first undoing whatever badge
 * was bound to that view before. The map holds views and attachers weakly, so neither is kept
 * alive by the binding. The attacher owns the drawable, restores the view when it is rebound or
 * cleared, and receives attach and detach events. Views that are not EditText also get a combined
 * content description. When a click handler is given, they also get a touch listener and an
 * accessibility action whose registration result is kept as originalImportance.
 */
package app.ui2

import androidx.core.view.ViewCompat
import android.widget.EditText
import android.widget.TextView
import app.download.SwitchTask
import app.library.LocalizedStrings
import com.garvenix.orgs.R
import com.garvenix.orgs.data.model.NameBadge
import java.lang.ref.WeakReference
import java.util.WeakHashMap

object BadgeBinder {
    val bindings = WeakHashMap<TextView, WeakReference<NameBadgeAttacher>>()
    private val badgeCallbacks = WeakHashMap<TextView, Any>()

    fun bindBadge(view: TextView, badge: NameBadge?, onClick: ((TextView) -> Any?)?) {
        // Restoring the previous attacher before the visibility check means a null or hidden badge
        // leaves the view cleared, not showing a stale icon.
        bindings.remove(view)?.get()?.restoreView()
        badgeCallbacks.remove(view)
        if (badge == null || !badge.visible()) {
            return
        }
        val attacher = NameBadgeAttacher(view, badge, onClick)
        bindings[view] = WeakReference(attacher)
        val v = attacher.viewRef.get() ?: return
        val density = v.resources.displayMetrics.density
        // At density 2.0 this gives 20*2+0.5=40.5, so 40 px. At density 0.75 it would give 15,
        // which the floor raises to 16 px.
        val size = (20f * density + 0.5f).toInt().coerceAtLeast(16)
        val spanned = attacher.badgeDrawable
        spanned.setBounds(0, 0, size, size)
        val compounds =
            v.compoundDrawablesRelative
        v.setCompoundDrawablesRelative(
            compounds[0],
            compounds[1],
            spanned,
            compounds[3]
        )
        v.compoundDrawablePadding = (4f * density + 0.5f).toInt()
        val isEditText = v is EditText
        // EditText views keep their own content description and touch handling.
        if (!isEditText) {
            val text = v.text.toString()
            val label = (badge.label ?: "").take(80)
            // The view text and the label are joined with " · ". When the label is blank,
            // the localized badge description is used instead of it.
            v.contentDescription =
                listOf(text, if (label.isBlank()) LocalizedStrings.getString(R.string.name_badge_content_description) else label)
                    .joinToString(" · ")
        }
        val callbackDelegate = CallbackDelegate(0, attacher)
        badgeCallbacks[v] = callbackDelegate
        spanned.callback = callbackDelegate
        if (!isEditText && onClick != null) {
            v.setOnTouchListener(ClickSlopTouchListener(attacher, v))
            val importance = ViewCompat.addAccessibilityAction(
                v,
                v.context.getString(R.string.name_badge_context_label),
                SwitchTask(v, 6, attacher)
            )
            attacher.originalImportance = importance
        }
        v.addOnAttachStateChangeListener(attacher)
        // An already attached view would never get the attach callback, so it is invoked directly
        // here.
        if (v.isAttachedToWindow) {
            attacher.onViewAttachedToWindow(v)
        }
    }
}
