/*
 * Handles clicks on the match screen with one listener class, where an integer kind picks the
 * action. Kind 0 builds a reminder dialog from the current match and a set of ids stored in shared
 * preferences. Kinds 1–5 select tabs 0–4. The remaining kinds drive fullscreen, finish,
 * play/pause, mute and ±10 s seeking through the activity. Any kind not listed seeks forward.
 */
package app.matches.actions

import com.google.android.material.dialog.MaterialAlertDialogBuilder
import androidx.core.content.ContextCompat
import android.content.Context
import android.graphics.Typeface
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import app.databinding.LivePlayerBinding
import com.garvenix.orgs.R
import com.garvenix.orgs.ui.matches.MatchActivity

class MatchClickListener(
    val activity: MatchActivity,
    val kind: Int,
) : View.OnClickListener {
    override fun onClick(v: View) {
        when (kind) {
    0 -> {
        // No dialog appears until a match is loaded.
        val m = activity.match ?: return
        val prefs = activity.getSharedPreferences("sd_match_reminders", Context.MODE_PRIVATE)
        // The reminder counts as on when the match id is in the stored "ids" set. A missing set is
        // treated as empty, so the reminder reads as off.
        val remindSet = prefs.getStringSet("ids", emptySet<String>()) ?: emptySet<String>()
        val isOn = remindSet.contains(m.id)

        // Sizes are in dp and converted through activity.dp. The bottom padding (6) is smaller
        // than the other sides (22).
        val pad = 22
        val box = LinearLayout(activity)
        box.orientation = LinearLayout.VERTICAL
        box.gravity = Gravity.CENTER_HORIZONTAL
        box.setPadding(activity.dp(pad), activity.dp(pad), activity.dp(pad), activity.dp(6))

        val icon = ImageView(activity)
        icon.setImageResource(R.drawable.bell)
        icon.setColorFilter(ContextCompat.getColor(activity, R.color.red))
        val iconSize = 40
        icon.layoutParams = LinearLayout.LayoutParams(activity.dp(iconSize), activity.dp(iconSize))
        box.addView(icon)

        val heading = TextView(activity)
        heading.text = activity.getString(R.string.home_notifications)
        heading.setTextColor(ContextCompat.getColor(activity, R.color.text_primary))
        heading.textSize = 16f
        heading.setTypeface(Typeface.DEFAULT_BOLD)
        heading.gravity = Gravity.CENTER
        heading.setPadding(0, activity.dp(12), 0, 0)
        box.addView(heading)

        val copy = TextView(activity)
        // The body text follows the current state: reminder_off when a reminder is set,
        // reminder_on otherwise.
        copy.text = activity.getString(if (isOn) R.string.reminder_off else R.string.reminder_on)
        copy.setTextColor(ContextCompat.getColor(activity, R.color.text_muted))
        copy.textSize = 12.5f
        copy.gravity = Gravity.CENTER
        copy.setPadding(0, activity.dp(8), 0, 0)
        box.addView(copy)

        val title = m.title.ifBlank { "${m.homeLabel} × ${m.awayLabel}" }
        // Blank parts are dropped before joining. For example, day "Sat" with a blank time gives
        // "Sat", and title "A × B" then gives "A × B · Sat". If everything is blank, the subline
        // view is not added.
        val whenText = listOf(m.dayLabel, m.timeLabel).filter { !it.isBlank() }.joinToString(" ")
        val subline = listOf(title, whenText).filter { !it.isBlank() }.joinToString(" · ")
        if (!subline.isBlank()) {
            val subTxt = TextView(activity)
            subTxt.text = subline
            subTxt.setTextColor(ContextCompat.getColor(activity, R.color.red))
            subTxt.textSize = 13f
            subTxt.setTypeface(Typeface.DEFAULT_BOLD)
            subTxt.gravity = Gravity.CENTER
            subTxt.setPadding(0, activity.dp(10), 0, 0)
            box.addView(subTxt)
        }

        val builder = MaterialAlertDialogBuilder(activity).setView(box)
        // The buttons swap by state. When the reminder is on, cancel comes first and turn-off gets
        // an AdHolder of kind 0. When it is off, set-on gets an AdHolder of kind 1 and cancel
        // comes second.
        if (isOn) {
            builder.setPositiveButton(R.string.cancel, null)
            builder.setNegativeButton(R.string.reminder_turn_off, AdHolder(activity, m, 0))
        } else {
            builder.setPositiveButton(R.string.reminder_set_on, AdHolder(activity, m, 1))
            builder.setNegativeButton(R.string.cancel, null)
        }
        builder.show()
    }
    
    1 -> activity.highlightTab(0)
    
    2 -> activity.highlightTab(1)
    
    3 -> activity.highlightTab(2)
    
    4 -> activity.highlightTab(3)
    
    5 -> activity.highlightTab(4)
    
    6 -> activity.finish()
    
    7 -> activity.setFullscreen(false)
    
    8 -> activity.finish()
    
    9 -> activity.setFullscreen(false)
    
    10 -> activity.togglePlayPause()
    
    11 -> activity.togglePlayPause()
    
    12 -> activity.togglePlayPause()
    
    13 -> {
        val p = activity.player
        // Mute toggles only when a player exists. The flag, the volume (0 or 1) and the audio icon
        // are updated together so they stay in step.
        if (p != null) {
            activity.muted = !activity.muted
            p.setVolume(if (activity.muted) 0f else 1f)
            val binding = activity.binding.detailsSource as LivePlayerBinding
            binding.audioButton.setImageResource(
                if (activity.muted) R.drawable.ic_volume_off_black_24dp else R.drawable.ic_volume_up_black_24dp,
            )
        }
    }
    
    // Offsets are in milliseconds: kind 14 goes back 10 s, and every other kind not listed goes
    // forward 10 s.
    14 -> activity.seekBy(-10_000L)
    
    else -> activity.seekBy(10_000L)
}
    }
}
