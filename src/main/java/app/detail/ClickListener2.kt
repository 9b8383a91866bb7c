/*
 * The preview dialog's buttons (MediaPreviewDialog), by kind: 0 the close button closes the dialog
 * (its dismiss listener then tears the preview down), 1 the text action and 2 the error view load
 * the media again, 3 the play icon plays or pauses the player.
 */
package app.detail

import android.view.View

class ClickListener2(private val owner: MediaPreviewDialog, private val kind: Int) : View.OnClickListener {
    override fun onClick(view: View) {
        when (kind) {
            0 -> owner.dialog?.dismiss()
            1, 2 -> owner.loadMedia()
            else -> owner.togglePlayback()
        }
    }
}
