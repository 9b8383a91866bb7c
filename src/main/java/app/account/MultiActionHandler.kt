/*
 * Two-argument callback run by kind: 0 applies a tapped report filter chip, 1 a tapped genre chip,
 * 2 shows live engagement on a channel, 3 appends a poster row (first argument a poster index) or
 * an ad row (second argument an ad slot) to a poster grid.
 */
package app.account

import app.ui2.AdRow
import app.ui2.Chip2
import app.ui2.PosterGridAdapter
import app.ui2.PosterRow
import com.garvenix.orgs.data.remote.Repo
import com.garvenix.orgs.ui.account.ReportsActivity
import com.garvenix.orgs.ui.channel.ChannelActivity
import ui.filter.FilterFragment

class MultiActionHandler(val kind: Int, val owner: Any) : (Any?, Any?) -> Unit {
    override fun invoke(first: Any?, second: Any?) {
        when (kind) {
            0 -> {
                val activity = owner as ReportsActivity
                activity.filterMode = first as Int
                activity.filterAdapter.selectKey((second as Chip2).chipKey)
                activity.applyFilter()
            }
            1 -> {
                val fragment = owner as FilterFragment
                val key = (second as Chip2).chipKey
                fragment.filters = fragment.filters.copy(genres = if (key == "0") emptySet() else setOf(key))
                fragment.selectGenreChip()
                fragment.loadPosters(true)
            }
            2 -> (owner as ChannelActivity).presentation.bindEngagement(first as Repo.LiveEngagement?, second as Boolean)
            3 -> {
                val adapter = owner as PosterGridAdapter
                val index = first as Int
                if (index >= 0) adapter.rows.add(PosterRow(adapter.sourceItems[index]))
                else adapter.rows.add(AdRow(second as Int))
            }
        }
    }
}
