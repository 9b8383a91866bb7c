/*
 * The ad dialog's buttons (PlayerDialog), by kind: 0 the close icon, 1 the skip button. Both are
 * shown enabled only after the skip countdown has finished, and both close the ad then.
 */
package app.comments

import android.view.View

class ButtonClickListener(private val owner: PlayerDialog, private val kind: Int) : View.OnClickListener {
    override fun onClick(view: View) {
        // The skip button stays on screen, disabled, during the countdown; a tap then does nothing.
        if (kind == 1 && !owner.timerFinished) return
        owner.release()
    }
}
