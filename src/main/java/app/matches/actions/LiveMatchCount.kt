/*
 * The main screen's matches tab tells how many matches are live: MatchListFragment passes the
 * count after each load, and the tab's label reads "Matches (3)" while any are live and the plain
 * label otherwise.
 */
package app.matches.actions

import android.widget.TextView
import com.garvenix.orgs.R
import com.garvenix.orgs.ui.MainActivity

fun MainActivity.setLiveMatchCount(count: Int) {
    // The sixth tab is "matches" (MainActivity.TABS); its second child is the label.
    val label = binding.sixthItem.getChildAt(1) as? TextView ?: return
    val name = getString(R.string.shell_tab_matches)
    label.text = if (count > 0) "$name ($count)" else name
}
