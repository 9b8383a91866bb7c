/*
 * Fetches a fresh copy of one episode and hands it to the player, but only while the request still
 * matches the current session generation, the selected provider and a live activity. On success
 * the activity's seasons are rebuilt so that only the chosen episode keeps sources, then settings
 * are cleared and the episode loaded. Blocked, missing or failed results show an error or a retry
 * snackbar instead. The finally block releases activity.episodeJob only while this coroutine still
 * owns it.
 */
package app.playback

import app.library.SessionStore
import app.ui2.showDefaultSnackbar
import com.garvenix.orgs.R
import com.garvenix.orgs.data.model.Episode
import com.garvenix.orgs.data.model.Season
import com.garvenix.orgs.data.remote.RemoteRepository
import com.garvenix.orgs.data.remote.ServerConfigManager
import com.garvenix.orgs.ui.player.PlayerActivity
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive

internal suspend fun CoroutineScope.loadEpisodeCoroutine(
    activity: PlayerActivity,
    season: Season,
    episode: Episode,
    sourceId: Long,
    providerName: String,
    seasonIndex: Int,
    episodeIndex: Int,
) {
    // Set once the refreshed episode is handed to the player
    var handedOff = false
    try {
        val result = RemoteRepository.postWithDefaults(
            postId = activity.postId,
            seasonId = season.id,
            includeEpisodes = true,
            targetEpisodeId = episode.id,
            includeTmdb = true,
        )

        // Ensure coroutine wasn't cancelled
        coroutineContext.ensureActive()

        // A newer session generation makes this result stale, so it is dropped without touching
        // the UI.
        if (sourceId != SessionStore.sessionGeneration) {
            return
        }
        val selectedProvider = ServerConfigManager.apiConfig.selectedProvider()
        // A provider switch or a finishing or destroyed activity also discards the result, so the
        // UI is never updated for the wrong provider or a dead screen.
        if (providerName != selectedProvider || activity.isFinishing || activity.isDestroyed) {
            return
        }

        if (result.policyBlocked) {
            val message = result.message.ifBlank {
                activity.getString(R.string.please_sign_in)
            }
            activity.showError(message)
            return
        }

        val loadedPage = result.value
        // The match is by id, not by index, so a page that lacks this episode counts as a failure
        // below.
        val refreshed = loadedPage?.episodes?.find { it.id == episode.id }

        if (!result.ok || refreshed == null) {
            showDefaultSnackbar(
                activity.binding.root,
                ActivityRunnable(activity, seasonIndex, episodeIndex, 1)::run
            )
            return
        }

        // Update seasons list
        activity.seasons = activity.seasons.mapIndexed { sIdx, s ->
            s.copy(
                episodes = s.episodes.mapIndexed { eIdx, e ->
                    when {
                        // Every other episode with sources has them emptied. With seasonIndex 1
                        // and episodeIndex 0, only that episode keeps sources, the refreshed ones,
                        // and all other episodes are stripped.
                        sIdx == seasonIndex && eIdx == episodeIndex -> refreshed
                        e.sources.isNotEmpty() -> e.copy(sources = emptyList())
                        else -> e
                    }
                }
            )
        }
        activity.clearShowingSettings()
        // This is set before loadEpisode, so the finally block skips clearShowingSettings even if
        // loadEpisode throws.
        handedOff = true
        activity.loadEpisode(seasonIndex, episodeIndex, refreshed)
    } catch (e: CancellationException) {
        // It is rethrown so cancellation from ensureActive propagates instead of reaching the
        // generic snackbar handler.
        throw e
    } catch (e: Exception) {
        showDefaultSnackbar(
            activity.binding.root,
            ActivityRunnable(activity, seasonIndex, episodeIndex, 2)::run
        )
    } finally {
        // Comparing against this coroutine's own Job keeps a stale job from nulling or clearing
        // settings that belong to a newer job.
        if (activity.episodeJob == coroutineContext[Job]) {
            activity.episodeJob = null
            if (!handedOff) {
                activity.clearShowingSettings()
            }
        }
    }
}
