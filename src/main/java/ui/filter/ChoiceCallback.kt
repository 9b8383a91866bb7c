/*
 * Serves as the callback for three kinds of choice list, with kind chosen at construction. For a
 * FilterPanel, it passes the picked ids to a stored function, but only while that request is still
 * current. For a ChannelActivity or MatchActivity, it turns a list index into a QualityChoice that
 * wraps a SourceSelectAction. owner and payload hold the context and the data that each kind casts
 * back to.
 */
package ui.filter

import app.jobs.BaseActivity
import app.channel.SourceSelectAction
import app.ui2.Choice as QualityChoice
import com.garvenix.orgs.data.model.Channel
import com.garvenix.orgs.data.model.Match
import com.garvenix.orgs.data.model.MatchServer
import com.garvenix.orgs.data.model.Source
import com.garvenix.orgs.ui.channel.ChannelActivity
import com.garvenix.orgs.ui.matches.MatchActivity

class ChoiceCallback : (Any?) -> Any? {
  val kind: Int
  val owner: Any
  val payload: Any?
  val requestId: Long
  val category: String

  /**
   * invoke casts owner and payload according to kind, so they must agree. Kind 1 expects a
   * ChannelActivity with a Channel, and any other non-zero kind expects a MatchActivity with a
   * Match.
   */
  constructor(activity: BaseActivity, payload: Any?, requestId: Long, category: String, kind: Int) {
    this.kind = kind
    this.owner = activity
    this.payload = payload
    this.requestId = requestId
    this.category = category
  }

  /**
   * Always uses kind 0; payload holds the function that receives the picked ids.
   */
  constructor(panel: FilterPanel, requestId: Long, category: String, onPicked: (Set<String>) -> Unit) {
    this.kind = 0
    this.owner = panel
    this.requestId = requestId
    this.category = category
    this.payload = onPicked
  }

  @Suppress("UNCHECKED_CAST")
  override fun invoke(p1: Any?): Any? {
    when (kind) {
      0 -> {
        val picked = p1 as Set<String>
        val p = owner as FilterPanel
        // Results of an older request or of a closed panel are dropped.
        if (!p.dismissed && p.popup.isShowing) {
          // The category must also still match, so a reply that arrives after the panel has
          // switched categories is discarded.
          if (requestId == p.requestId && category == p.animeCategory()) {
            (payload as (Set<String>) -> Unit).invoke(picked)
          }
        }
        return Unit
      }
      1 -> {
        // index must fall within activity.sources, and the entry is marked selected when index
        // equals selectedSourceIndex.
        val index = p1 as Int
        val activity = owner as ChannelActivity
        val source: Source = activity.sources[index]
        val selected = index == activity.selectedSourceIndex
        val channel = payload as Channel
        return QualityChoice(source.quality, selected, SourceSelectAction(activity, channel, requestId, category, source, 0))
      }
      else -> {
        val index = p1 as Int
        val activity = owner as MatchActivity
        val server: MatchServer = activity.servers[index]
        val selected = index == activity.serverIndex
        val match = payload as Match
        return QualityChoice(server.quality, selected, SourceSelectAction(activity, match, requestId, category, server, 2))
      }
    }
  }
}
