/*
 * Closes the given dialog when the view it is set on is clicked (the update sheet's close text).
 */
package app.ban

import android.app.Dialog
import android.view.View

class DialogDismissClick(private val dialog: Dialog) : View.OnClickListener {
    override fun onClick(v: View?) = dialog.dismiss()
}
