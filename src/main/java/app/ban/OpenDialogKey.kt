/*
 * Pairs a dialog with a string key; toString shows both.
 */
package app.ban

import android.app.Dialog

data class OpenDialogKey(
    val dialog: Dialog,
    val key: String
) {
    override fun toString(): String = "Open(dialog=$dialog, key=$key)"
}
