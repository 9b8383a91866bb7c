/*
 * The unhandled-key state kept as a tag on a root view before API 28: the views under the root
 * that listen for unhandled keys, the view that took each key code on its down event, and the last
 * event seen before the hierarchy, so that one event is handled once. pendingViewsList holds every
 * view that registered an unhandled-key listener, across windows.
 */
package app.player.support

import android.util.SparseArray
import android.view.KeyEvent
import android.view.View
import java.lang.ref.WeakReference
import java.util.WeakHashMap

class ViewTagHolder {
    var listenerViews: WeakHashMap<View, Boolean>? = null
    var viewsByKey: SparseArray<WeakReference<View>>? = null
    var lastEvent: WeakReference<KeyEvent>? = null

    companion object {
        @JvmField
        val pendingViewsList = ArrayList<WeakReference<View>>()
    }
}
