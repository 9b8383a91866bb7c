/*
 * The dropdown end icon of a text field with a suggestion popup: its checked state follows
 * whether the popup is showing, which popupShowing remembers.
 */
package app.endicons

import android.widget.AutoCompleteTextView
import com.google.android.material.textfield.TextInputLayout

class DropdownDelegate(private val layout: TextInputLayout, @JvmField val autoComplete: AutoCompleteTextView) {
    @JvmField
    var popupShowing = false

    fun setEndIconChecked(checked: Boolean) {
        layout.setEndIconActivated(checked)
    }
}
