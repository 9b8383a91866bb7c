/*
 * RecyclerView that filters child focus requests before the normal handling runs. A request passes
 * only if the child is still attached here and the focused view lies inside that child.
 */
package com.garvenix.orgs.ui.common

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.recyclerview.widget.RecyclerView

class FocusSafeRecyclerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : RecyclerView(context, attrs, defStyleAttr) {
    //Ignores focus requests from detached children or for views outside the requesting child.
    override fun requestChildFocus(child: View, focused: View?) {
        // A child whose parent is no longer this list, such as one already removed, is ignored.
        if (child.parent !== this) {
            return
        }

        if (focused != null) {
            var candidate: View? = focused
            // A null focused view skips this walk and goes straight to the normal handling.
            while (candidate != null && candidate !== child) {
                candidate = candidate.parent as? View
            }

            if (candidate !== child) {
                return
            }
        }

        super.requestChildFocus(child, focused)
    }
}
