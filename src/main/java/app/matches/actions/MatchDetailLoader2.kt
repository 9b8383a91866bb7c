/*
 * Loads a match's detail on the IO dispatcher and, if this is still the activity's current load,
 * merges it into the activity and fills in events, lineups, stats, engagement, servers and channel
 * info. After each suspension it rechecks the same matchId, startTime and engageKey. The finally
 * block updates the retry count and controls on every exit.
 */
package app.matches.actions

import android.view.ViewGroup
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.diagnostics.DiagnosticEventFactory
import com.garvenix.orgs.R
import com.garvenix.orgs.data.model.Match
import com.garvenix.orgs.data.remote.RemoteRepository
import com.garvenix.orgs.ui.matches.MatchActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun MatchDetailLoader2(matchId: Long, startTime: Long, match: Match, activity: MatchActivity, engageKey: String, sourceTag: String, live: Boolean) {
	try {
		// The source id is sent as the match id, falling back to match.id when it is empty.
		val detail = withContext(Dispatchers.IO) { FetchMatchSources(match.sourceId.ifEmpty { match.id }, match.engageKey) }
		// The activity may have started another load while this one was suspended, and a stale
		// result must not touch its state.
		if (!MatchActivity.isCurrentLoad(activity, matchId, startTime, engageKey)) return
		val playbackState = activity.playbackState
		val refresh = activity.findViewById<ViewGroup?>(android.R.id.content)?.findViewById<SwipeRefreshLayout?>(R.id.pull)
		refresh?.isRefreshing = false
		playbackState.autoFallback = true
		// A null or unread detail leaves retry enabled and shows the playback error instead of
		// binding anything.
		if (detail == null || detail.readSucceeded.not()) {
			activity.retryAllowed = true
			activity.showPlaybackError()
			return
		}
		activity.retryAllowed = false
		playbackState.preferredProvider = detail.primaryProvider
		val nextMatch = MatchActivity.mergeMatch(activity, match, detail.match)
		// A different match drops the playback kept for the previous one
		if (activity.match?.id != nextMatch.id) {
			DiagnosticEventFactory.buildOperation()
			activity.savedPlayback = null
		}
		activity.match = nextMatch
		val id = nextMatch.id
		// Ad placement uses the id, or the match key when the id is blank.
		activity.liveAds.changePlacement(if (id.isBlank()) nextMatch.key else id)
		activity.bindMatch(nextMatch)
		val events = detail.events
		MatchActivity.showEvents(activity, events)
		val lineups = detail.lineups
		MatchActivity.showLineups(activity, lineups)
		val statistics = detail.statistics
		MatchActivity.showStats(activity, statistics)
		activity.engagement.setVideoId(nextMatch.engageKey)
		activity.votes.bind(nextMatch.engageKey)
		activity.loadEngagement()
		val nativeServers = detail.nativeServers
		val finished = nextMatch.finished
		MatchActivity.applyServers(activity, nativeServers, finished)
		var channel = activity.channel
		// The channel is only looked up when none is known yet and the match names one, except for "emperor:" ids
		if (channel == null && nextMatch.channel.isBlank().not() && nextMatch.id.startsWith("emperor:", false).not()) {
			channel = withContext(Dispatchers.IO) { RemoteRepository.findChannel(nextMatch) }
		}
		// Checked again because the channel lookup suspends.
		if (!MatchActivity.isCurrentLoad(activity, matchId, startTime, engageKey)) return
		activity.channel = channel
		MatchActivity.showInfo(activity, nextMatch, detail, channel)
	} finally {
		// Runs on every exit, including early returns and exceptions, so the count drops once per
		// call. The refresh below only applies while this load is still current.
		activity.retryCount--
		if (MatchActivity.isCurrentLoad(activity, matchId, startTime, engageKey)) {
			activity.playbackState.autoFallback = true
			activity.showPlaybackError()
			activity.updateEmptyState()
			activity.updateControls()
			activity.updateEngagementSources()
		}
	}
}
