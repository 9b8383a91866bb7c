/*
 * A tap on one of the reaction bar's action rows (index 0 to 2): runs the action the screen gave
 * for it.
 */
package app.channel

import android.view.View

class ActionClickListener(private val index: Int, private val action: () -> Any?) : View.OnClickListener {
    override fun onClick(v: View) {
        action()
    }
}
