/*
 * Passes a fetched match detail's native servers to the activity on the main dispatcher.
 */
package app.matches.actions

import com.garvenix.orgs.data.model.Match
import com.garvenix.orgs.data.remote.Repo.MatchDetail
import com.garvenix.orgs.ui.matches.MatchActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun loadMatchDetailServers(
    activity: MatchActivity,
    started: Long,
    beam: Long,
    tag: String,
    m: Match,
    detail: MatchDetail,
) {
    val servers = detail.nativeServers
    // An empty server list does nothing. Otherwise BadgeDetails runs on
    // Dispatchers.Main.immediate, which skips re-dispatching when the caller is already on the
    // main thread.
    if (servers.isNotEmpty()) {
        withContext(Dispatchers.Main.immediate) {
            activity.BadgeDetails(started, beam, tag, detail, servers, m)
        }
    }
}
