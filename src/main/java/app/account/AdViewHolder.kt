/*
 * Routes one shared two-argument callback to eight different screen actions, picked by the kind
 * number fixed at construction. Each branch casts target and both arguments to the types it
 * expects, so pairing a kind with the wrong target or argument types throws ClassCastException
 * when invoked. Most branches first write new state into the screen, then call that screen's own
 * apply, refresh or load method.
 */
package app.account

import app.download2.CancelAction
import app.download2.DownloadSheetController
import app.download2.ServerLoadCoroutine
import app.matches.actions.MatchListFragment
import app.ui2.AdRow
import app.ui2.Chip2
import app.ui2.MessageDialog
import app.ui2.PosterGridAdapter
import app.ui2.PosterRow
import androidx.lifecycle.lifecycleScope
import com.garvenix.orgs.R
import com.garvenix.orgs.data.model.Poster
import com.garvenix.orgs.data.model.Source
import com.garvenix.orgs.data.remote.Repo.LiveEngagement
import com.garvenix.orgs.data.remote.ServerConfigManager
import com.garvenix.orgs.ui.account.ReportsActivity
import com.garvenix.orgs.ui.channel.ChannelActivity
import com.garvenix.orgs.ui.detail.DetailActivity
import com.garvenix.orgs.ui.matches.MatchActivity
import ui.filter.FilterFragment
import java.util.Locale
import kotlinx.coroutines.launch

/**
 * Two-argument callbacks shared by several screens; [kind] selects which one runs
 * and [target] is the object it acts on.
 */
class AdViewHolder(
    private val kind: Int,
    private val target: Any,
) : Function2<Any?, Any?, Unit> {

    override fun invoke(p1: Any?, p2: Any?) {
        when (kind) {
            0 -> {
                (target as ReportsActivity).filterMode = p1 as Int
                target.applyFilter()
            }
            1 -> {
                val chip = p2 as Chip2
                val f = target as FilterFragment
                // Chip key "0" clears the genre filter to an empty set, and any other key replaces
                // it with a set holding only that key, so genres are single-select here. The
                // selection is synced before posters reload from the start.
                f.filters = f.filters.copy(
                    genres = if (chip.chipKey == "0") emptySet()
                                  else setOf(chip.chipKey)
                )
                f.selectGenreChip()
                f.loadPosters(refresh = true)
            }
            2 -> {
                val engagement = p1 as LiveEngagement?
                val favorite   = p2 as Boolean
                val activity = target as ChannelActivity
                // bindEngagement is called even when engagement is null, and in that case the
                // label shows a dash instead of a count.
                activity.presentation.bindEngagement(engagement, favorite)
                val label = activity.getString(2131886833)
                // Viewer count shortened to K / M with one decimal
                val viewers = if (engagement != null) {
                    val count = engagement.viewers
                    // Example: 1,234,567 viewers gives 1.234567 and prints "1.2M", 1,500 prints
                    // "1.5K" and 999 prints "999". Locale.US keeps the decimal separator a dot
                    // whatever the device locale.
                    if (count >= 1000000L) String.format(Locale.US, "%.1fM", count / 1E06)
                    else if (count >= 1000L) String.format(Locale.US, "%.1fK", count / 1000.0)
                    else count.toString()
                } else "—"
                activity.binding.viewersLabel.text =
                    activity.getString(R.string.status_viewers, label, viewers)
            }
            3 -> {
                // A non-negative position appends a PosterRow wrapping that entry of sourceItems,
                // while a negative position appends an AdRow of the given viewType, so callers
                // mark ad slots with a negative index.
                val position = p1 as Int
                val viewType = p2 as Int
                (target as PosterGridAdapter).rows.add(
                    if (position >= 0) PosterRow(target.sourceItems[position] as Poster)
                    else AdRow(viewType)
                )
            }
            4 -> {
                val position = p1 as Int
                val isAnime  = p2 as Boolean
                (target as DetailActivity).prefetchEpisodes(position, isAnime)
            }
            5 -> {
                val linkIndex  = p1 as Int
                val fromServer = p2 as Source
                (target as DownloadSheetController).run {
                    // If the controller is no longer active, the sheet finishes with false and
                    // nothing else runs. Otherwise any open dialog is dismissed before a new
                    // MessageDialog showing the resolved server name replaces it, with a
                    // CancelAction of kind 1 attached.
                    if (!isActive()) { finish(false); return@run }
                    dismissDialog()
                    val host = activity
                    val messageDialog = MessageDialog(host)
                    dialog = messageDialog
                    messageDialog.dialogJob = CancelAction(this@run, 1)
                    messageDialog.show(ServerConfigManager.resolveServerName(linkIndex, fromServer))
                    // The server load runs in the host activity's lifecycleScope, so it is
                    // cancelled when that lifecycle ends, and its Job is kept in serverSheet.
                    serverSheet = host.lifecycleScope.launch {
                        ServerLoadCoroutine(fromServer, this@run, linkIndex)()
                    }
                }
            }
            6 -> {
                val engagement = p1 as LiveEngagement?
                val favorite   = p2 as Boolean
                val activity = target as MatchActivity
                activity.presentation.bindEngagement(engagement, favorite)
            }
            else -> {
                val chip = p2 as Chip2
                val target = target as MatchListFragment
                // Reloading only when the league key changes means tapping the chip that is
                // already selected does not restart the match list.
                if (target.leagueFilter != chip.chipKey) {
                    target.leagueFilter = chip.chipKey
                    target.loadMatches(refresh = true)
                }
            }
        }
    }
}
