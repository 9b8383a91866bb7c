/*
 * Offers a key event that the window did not handle to the views under a root that listen for
 * unhandled keys, before API 28 where the platform does not. The deepest, last-added listener is
 * asked first, and the first one that handles the event ends the walk.
 */
package app.player.support

import android.os.Build
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import androidx.core.view.ViewCompat
import com.garvenix.orgs.R

object ViewKeyCompat {
    /** Every view that registered an unhandled-key listener; the list ViewTagHolder keeps. */
    @JvmField
    val keyViews = ViewTagHolder.pendingViewsList

    /** True when a listener under [root] handled [event]; always false from API 28 on. */
    @JvmStatic
    fun dispatchPendingKey(root: View, event: KeyEvent): Boolean {
        if (Build.VERSION.SDK_INT >= 28) return false
        return dispatchInOrder(root, event) != null
    }

    private fun dispatchInOrder(view: View, event: KeyEvent): View? {
        if (view is ViewGroup) {
            for (i in view.childCount - 1 downTo 0) {
                dispatchInOrder(view.getChildAt(i), event)?.let { return it }
            }
        }
        val listeners = view.getTag(R.id.tag_unhandled_key_listeners) as? ArrayList<*> ?: return null
        for (i in listeners.indices.reversed()) {
            val listener = listeners[i] as? ViewCompat.OnUnhandledKeyEventListenerCompat ?: continue
            if (listener.onUnhandledKeyEvent(view, event)) return view
        }
        return null
    }
}
