/*
 * The buttons of the match reminder dialog: kind 0 turns the match's reminder off, kind 1 turns
 * it on. The ids of the matches with a reminder are kept in the "ids" set of the sd_match_reminders
 * preferences; turning one on also asks the server for it (ShowMatchStatusToast says how that went).
 */
package app.matches.actions

import android.content.Context
import android.content.DialogInterface
import androidx.lifecycle.lifecycleScope
import com.garvenix.orgs.data.model.Match
import com.garvenix.orgs.ui.matches.MatchActivity
import kotlinx.coroutines.launch

class AdHolder(private val activity: MatchActivity, private val match: Match, private val kind: Int) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        val prefs = activity.getSharedPreferences("sd_match_reminders", Context.MODE_PRIVATE)
        val ids = HashSet(prefs.getStringSet("ids", emptySet<String>()) ?: emptySet<String>())
        if (kind == 0) ids.remove(match.id) else ids.add(match.id)
        prefs.edit().putStringSet("ids", ids).apply()
        if (kind == 1) {
            activity.lifecycleScope.launch { ShowMatchStatusToast(activity, match.live, match, match.engageKey) }
        }
    }
}
