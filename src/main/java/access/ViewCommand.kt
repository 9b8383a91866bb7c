/*
 * An accessibility action's command on a view (TrackerController's pager arm moves the pager one
 * page back); true when handled.
 */
package access

import android.view.View

fun interface ViewCommand {
    fun perform(view: View): Boolean
}
