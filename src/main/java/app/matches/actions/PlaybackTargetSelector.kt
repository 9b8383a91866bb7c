/*
 * Refetches the server list with a 45-second limit and reselects the server the activity was
 * using, so playback stays on the same target. A timeout, an empty list or a lost target calls
 * onPrepareFailed.
 */
package app.matches.actions

import com.garvenix.orgs.ui.matches.MatchActivity
import kotlinx.coroutines.withTimeoutOrNull

suspend fun PlaybackTargetSelector(expected: Long, activity: MatchActivity, selectedId: String, selectedSource: String) {
	val detail = withTimeoutOrNull(45000L) { FetchMatchSources(selectedId, selectedSource) }
	if (expected != activity.generation || activity.resumed.not() || activity.isFinishing || activity.isDestroyed) return
	if (detail == null || detail.nativeServers.isEmpty()) {
		activity.onPrepareFailed()
		return
	}
	val previous = activity.servers.getOrNull(activity.serverIndex)?.devicePlaybackTarget
	// Follow the current target into the refreshed list, or keep the index when there is no target
	val refreshedIndex = if (previous != null) {
		// If the current target was at index 2 and now appears at index 0, index 0 is chosen, and
		// no match gives null.
		detail.nativeServers.indexOfFirst { server -> server.devicePlaybackTarget?.let { previous.matchesReference(it) } == true }.takeIf { it >= 0 }
	} else {
		activity.serverIndex.takeIf { it in detail.nativeServers.indices }
	}
	if (refreshedIndex == null) {
		activity.onPrepareFailed()
		return
	}
	// Servers are replaced only after a valid index is found, so a failure keeps the old list.
	activity.servers = detail.nativeServers
	activity.selectServer(refreshedIndex)
}
