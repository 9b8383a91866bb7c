/*
 * The clear-text end icon of a text field: shown while the field has text, hidden otherwise.
 */
package app.endicons

import com.google.android.material.textfield.TextInputLayout

class ClearTextDelegate(private val layout: TextInputLayout) {
    fun animateIcon(show: Boolean) {
        layout.isEndIconVisible = show
    }
}
