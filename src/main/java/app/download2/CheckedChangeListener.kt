/*
 * Copies a compound button's checked state into a shared boolean reference whenever it changes.
 */
package app.download2

import android.widget.CompoundButton
import kotlin.jvm.internal.Ref

class CheckedChangeListener(val target: Ref.BooleanRef) : CompoundButton.OnCheckedChangeListener {
    override fun onCheckedChanged(button: CompoundButton, isChecked: Boolean) {
        target.element = isChecked
    }
}
