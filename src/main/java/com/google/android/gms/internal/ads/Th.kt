/*
 * The player's settings dialog binding (layout dialog_player_settings, PlayerActivity.showSettingsDialog):
 * p is the speed label above the speed slider (SpeedSeekBarListener), a the label of the range
 * that the start, end and clear buttons mark (PositionClickListener actions 0, 1 and 2).
 */
package com.google.android.gms.internal.ads

import android.view.LayoutInflater
import android.view.View
import androidx.core.view.ViewCompat
import android.widget.SeekBar
import com.garvenix.orgs.R

class Th(inflater: LayoutInflater) {
    @JvmField val root: View = inflater.inflate(R.layout.dialog_player_settings, null, false)
    @JvmField val p: View = ViewCompat.requireViewById(root, R.id.speed_label)
    @JvmField val speedBar: SeekBar = ViewCompat.requireViewById(root, R.id.speed_bar)
    @JvmField val a: View = ViewCompat.requireViewById(root, R.id.range_label)
    @JvmField val startButton: View = ViewCompat.requireViewById(root, R.id.range_start)
    @JvmField val endButton: View = ViewCompat.requireViewById(root, R.id.range_end)
    @JvmField val clearButton: View = ViewCompat.requireViewById(root, R.id.range_clear)
}
