/*
 * The history settings card that the settings sheet and the history screen's sheet show: J_3 is
 * its column, K the switch (its row flips it, SettingsClickListener kind 0) that turns history on or off (SubscriptionToggleListener kind 2 writes
 * it unless H says c() is setting it), and a row that opens the dedup-window chooser
 * (SettingsClickListener kind 1). P is registered with HistorySync.listeners so every policy
 * change posts c() to the activity I; the sheets remove P when they close. L is the sheet's own
 * action, kept for the sheet that passes one.
 */
package com.google.android.gms.internal.ads

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat
import app.account.SubscriptionToggleListener
import app.artwork.ViewUtils
import app.library.HistorySync
import app.settings.SettingsClickListener
import app.settings.UiOrUnregisterAction
import com.garvenix.orgs.R

class Am(activity: AppCompatActivity, @JvmField val L: (() -> Any?)?) {
    @JvmField val I: AppCompatActivity = activity
    @JvmField val J_3: View
    @JvmField val K: View
    @JvmField val P: () -> Unit
    /** True while c() sets the switch, so the switch's listener writes nothing back. */
    @JvmField var H = false
    private val dedupRow: TextView

    init {
        val pad = ViewUtils.dpToPx(activity, 12f)
        val column = LinearLayout(activity)
        column.orientation = LinearLayout.VERTICAL
        column.setPadding(pad, pad, pad, pad)
        // Tapping anywhere on the switch's row flips the switch (SettingsClickListener kind 0).
        val switchRow = LinearLayout(activity)
        val title = TextView(activity)
        title.setText(R.string.history_keep_title)
        switchRow.addView(title, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        val switch = SwitchCompat(activity)
        switchRow.addView(switch)
        switchRow.setOnClickListener(SettingsClickListener(this, 0))
        column.addView(switchRow, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        dedupRow = TextView(activity)
        dedupRow.setPadding(0, pad, 0, pad)
        dedupRow.setOnClickListener(SettingsClickListener(this, 1))
        column.addView(dedupRow, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        J_3 = column
        K = switch
        c()
        switch.setOnCheckedChangeListener(SubscriptionToggleListener(2, this))
        P = UiOrUnregisterAction(this, 0)
        HistorySync.listeners.add(P)
    }

    /** Shows the current policy: the switch's state and the chosen dedup window. */
    fun c() {
        val policy = HistorySync.getPolicy()
        H = true
        (K as SwitchCompat).setChecked(policy.enabled)
        H = false
        val label = when (policy.retentionDays) {
            7 -> R.string.history_dedup_7d
            30 -> R.string.history_dedup_30d
            90 -> R.string.history_dedup_90d
            else -> R.string.history_dedup_off
        }
        dedupRow.text = I.getString(R.string.history_dedup_choose) + ": " + I.getString(label)
    }
}
