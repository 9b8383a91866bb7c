/*
 * A view that shows one of several states (CommentClickHandler kind 5 shows state 3 when a click
 * is blocked): the state is kept in the view's tag and the view is made visible.
 */
package app.base

import android.view.View

class ViewTagTarget(val view: View) {
    fun show(state: Int) {
        view.tag = state
        view.visibility = View.VISIBLE
    }
}
