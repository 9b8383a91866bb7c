/*
 * Handles two settings clicks by kind: kind 0 flips the switch in owner.K, other kinds open a
 * single-choice dialog of history dedup windows.
 */
package app.settings

import android.view.View
import androidx.appcompat.widget.SwitchCompat
import app.account.ConfirmDialogListener
import app.library.HistorySync
import com.google.android.gms.internal.ads.Am
import com.garvenix.orgs.R
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import androidx.appcompat.app.AppCompatActivity

class SettingsClickListener(
    private val owner: Am,
    private val kind: Int
) : View.OnClickListener {
    override fun onClick(view: View) {
        when (kind) {
            0 -> (owner.K as SwitchCompat).let { it.setChecked(!it.isChecked()) }
            else -> {
                val activity = owner.I as AppCompatActivity
                val keys = intArrayOf(0, 7, 30, 90)
                val builder = MaterialAlertDialogBuilder(activity)
                builder.setTitle(R.string.history_dedup_choose)
                // Labels follow keys order, so item i stands for keys[i].
                val labels = keys.map { activity.getString(when (it) { 7 -> R.string.history_dedup_7d; 30 -> R.string.history_dedup_30d; 90 -> R.string.history_dedup_90d; else -> R.string.history_dedup_off }) }.toTypedArray()
                // indexOf gives -1 when dedupDays is not 0, 7, 30 or 90, e.g. 14, and maxOf turns
                // that into 0 so the first item is checked.
                builder.setSingleChoiceItems(labels, maxOf(0, keys.indexOf(HistorySync.getPolicy().retentionDays)), ConfirmDialogListener(6, keys))
                builder.setNegativeButton(R.string.action_cancel, null).show()
            }
        }
    }
}
