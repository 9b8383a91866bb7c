/*
 * Fetches match details by the match key and hands the repository a callback that forwards the
 * detail to loadMatchDetailServers.
 */
package app.matches.actions

import com.garvenix.orgs.data.model.Match
import com.garvenix.orgs.data.remote.RemoteRepository
import com.garvenix.orgs.data.remote.Repo.MatchDetail
import com.garvenix.orgs.ui.matches.MatchActivity
import java.util.concurrent.CancellationException

suspend fun loadMatchDetail(
    tag: String,
    m: Match,
    activeBefore: Boolean,
    activity: MatchActivity,
    started: Long,
    beam: Long,
    name: String,
): MatchDetail? {
    return try {
        // The two strings are kept apart: tag goes to the repository, while name becomes the tag
        // given to loadMatchDetailServers.
        RemoteRepository.fetchMatchDetailWith(tag, m.key, activeBefore) { detail ->
            loadMatchDetailServers(activity, started, beam, name, m, detail)
        }
    } catch (e: CancellationException) {
        throw e
    } catch (_: Exception) {
        null
    }
}
