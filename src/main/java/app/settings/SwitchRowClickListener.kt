/*
 * A tap anywhere on one of the settings sheet's switch rows flips that row's switch, whose own
 * change listener then saves it: row 0 is notifications, 1 autoplay, any other wifi-only downloads.
 */
package app.settings

import app.databinding.SettingsSheetBinding
import android.view.View

class SwitchRowClickListener(private val binding: SettingsSheetBinding, private val row: Int) : View.OnClickListener {
    override fun onClick(v: View?) {
        val switch = when (row) {
            0 -> binding.notificationsSwitch
            1 -> binding.autoplaySwitch
            else -> binding.wifiOnlySwitch
        }
        switch.isChecked = !switch.isChecked
    }
}
