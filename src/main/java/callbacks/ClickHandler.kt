/*
 * A click that runs an action (kind 1, the network policy screen's buttons).
 */
package callbacks

import android.view.View

class ClickHandler(private val kind: Int, private val action: () -> Unit) : View.OnClickListener {
    /** Site DS's server screen: 0, back closes the screen; 1, retry hides the row and loads the servers again. */
    constructor(activity: com.garvenix.orgss.Server_DS.Activity.Server_Activity_DS, kind: Int) : this(kind, {
        if (kind == 0) {
            activity.finish()
        } else {
            activity.checkLayout.visibility = View.GONE
            com.garvenix.orgss.Server_DS.Activity.Server_Activity_DS.loadServers(activity)
        }
    })

    override fun onClick(v: View?) {
        action()
    }
}
