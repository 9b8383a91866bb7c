/*
 * Hands a shown picker panel the focus, so a remote's d-pad (its knob) moves through the panel's
 * rows as soon as the sheet is expanded instead of staying on the screen behind it.
 */
package app.player.support

import android.view.View
import android.view.ViewGroup

object PickerKnobOrchestrator {
    fun attach(panel: ViewGroup) {
        panel.descendantFocusability = ViewGroup.FOCUS_AFTER_DESCENDANTS
        // Posted so the rows the sheet lays out on this pass can take the focus.
        panel.post { panel.requestFocus(View.FOCUS_DOWN) }
    }
}
