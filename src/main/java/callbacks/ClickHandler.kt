/*
 * A click that runs an action (kind 1, the network policy screen's buttons).
 */
package callbacks

import android.view.View

class ClickHandler(private val kind: Int, private val action: () -> Unit) : View.OnClickListener {
    override fun onClick(v: View?) {
        action()
    }
}
