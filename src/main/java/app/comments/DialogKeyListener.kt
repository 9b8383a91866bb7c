/*
 * The ad dialog's key handling (PlayerDialog): the dialog cannot be cancelled, so Back is always
 * consumed here, and it closes the ad only once the skip countdown has finished.
 */
package app.comments

import android.content.DialogInterface
import android.view.KeyEvent

class DialogKeyListener(private val owner: PlayerDialog) : DialogInterface.OnKeyListener {
    override fun onKey(dialog: DialogInterface, keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode != KeyEvent.KEYCODE_BACK) return false
        if (event.action == KeyEvent.ACTION_UP && owner.timerFinished) owner.release()
        return true
    }
}
