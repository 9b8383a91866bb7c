package app.channel

import android.content.DialogInterface
import android.view.View
import app.ui.ActionSheetDialog

/**
 * The reactions sheet's (SwitchTask kind 9) buttons and dismiss listener. Action 0 (the second
 * icon) closes the sheet; action 1 (the first icon) closes it and goes back to the action sheet it
 * was opened from. Action 2 is the dismiss listener: it clears the presenter's sheet, binding and
 * viewers label while they still belong to this sheet, so bindEngagement stops writing to them and
 * the next tap builds a new sheet.
 */
class SheetButtonClickListener(
    private val sheet: ActionSheetDialog,
    private val presenter: LiveChannelPresenter,
    private val action: Int
) : View.OnClickListener, DialogInterface.OnDismissListener {

    override fun onClick(v: View) {
        when (action) {
            0 -> sheet.dismiss()
            1 -> {
                sheet.dismiss()
                presenter.showActionSheet()
            }
        }
    }

    override fun onDismiss(dialog: DialogInterface?) {
        if (presenter.sheet !== sheet) return
        presenter.sheet = null
        presenter.reactionsBinding = null
        presenter.viewersLabel = null
    }
}
