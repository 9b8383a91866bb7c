/*
 * View hierarchy checks used by the content guard's timeout: whether a view sits inside a group.
 */
package app.viewutil

import android.view.View
import android.view.ViewGroup

object ViewTree {

    /** True when [view] is [group] itself or one of its descendants; false for a null view. */
    @JvmStatic
    fun isInside(view: View?, group: ViewGroup): Boolean {
        var current: View? = view
        while (current != null) {
            if (current === group) return true
            current = current.parent as? View
        }
        return false
    }
}
