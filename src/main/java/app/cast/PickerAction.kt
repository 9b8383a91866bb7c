/*
 * A button of the cast device picker's sheet: code 2 closes it, code 3 opens the system's cast
 * settings, and any other code searches again.
 */
package app.cast

import android.view.View

class PickerAction(private val picker: CastDevicePicker, private val code: Int) : View.OnClickListener {
    override fun onClick(view: View?) {
        when (code) {
            2 -> picker.dismiss()
            3 -> picker.openCastSettings()
            else -> picker.startSearch()
        }
    }
}
