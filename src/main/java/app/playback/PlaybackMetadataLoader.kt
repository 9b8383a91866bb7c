/*
 * Loads playback metadata for a PlayerActivity on Dispatchers.IO and applies the result on the
 * calling context. Outcomes are kept in two locals, a result or a PolicyException, and nothing
 * reaches the activity until a staleness check passes. A failure ends in showError with a message
 * chosen from the error. A success fills seasons, indices, sources and title, refreshes the
 * controls, then either starts playback or opens the server picker.
 */
package app.playback

import app.artwork.ViewUtils
import app.library.LocalizedStrings
import app.library.SessionStore
import app.ui2.getErrorMessage
import com.garvenix.orgs.R
import com.garvenix.orgs.data.remote.ServerConfigManager
import com.garvenix.orgs.data.remote.ServerResolver
import com.garvenix.orgs.ui.player.PlayerActivity
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun loadPlaybackMetadata(activity2: PlayerActivity, episodeCount: Int) {
    var episodeByIdAndSeason: LoadedSource? = null
    var runParallel: PolicyException? = null
    try {
        // A non-null value means success; a null result without an exception leaves both locals
        // null, which later gives error code 0 and a null message.
        episodeByIdAndSeason = withContext(Dispatchers.IO) { PlayerStateLoader(activity2) }
    } catch (e: CancellationException) {
        // Cancellation is rethrown so the coroutine stops instead of being reported as a metadata
        // error.
        throw e
    } catch (e: PolicyException) {
        runParallel = e
    } catch (e: Exception) {
        // Any other exception becomes a generic PolicyException(0), so its own message is not
        // shown.
        runParallel = PolicyException(0)
    }
    if (!activity2.isLive) {
        // Runs for non-live content whether the load succeeded or failed, and before the staleness
        // check, so it also runs for results that are then dropped.
        ServerResolver.resolveServer()
    }
    // Ignore results of a load that has been superseded or whose screen is gone
    if (episodeCount != activity2.destroyCount || activity2.errorShown || activity2.isFinishing || activity2.isDestroyed) {
        return
    }
    if (episodeByIdAndSeason == null) {
        activity2.lastError = runParallel
        activity2.errorKey = "playback.metadata_failed"
        activity2.errorCode = if (runParallel != null) runParallel.code else 0
        activity2.currentSubtitle = LocalizedStrings.getString(R.string.error_metadata_loading)
        var messageText: String? = null
        if (runParallel != null) {
            val message = runParallel.message
            // A blank message falls back to a string chosen by code: 404, 403 and 423 have their
            // own strings, and any other code uses getErrorMessage; a non-blank message is shown
            // as given.
            messageText = if (message.isBlank()) {
                when (runParallel.code) {
                    404 -> activity2.getString(com.garvenix.orgs.R.string.fmt_error_not_found_format)
                    403 -> activity2.getString(com.garvenix.orgs.R.string.fmt_error_access_denied_format)
                    423 -> activity2.getString(R.string.error_device_blocked)
                    else -> getErrorMessage(activity2)
                }
            } else {
                message
            }
        }
        activity2.showError(messageText)
        return
    }
    val loadedSeasons = episodeByIdAndSeason.seasons
    activity2.seasons = loadedSeasons
    activity2.seasonIndex = episodeByIdAndSeason.seasonIndex
    activity2.episodeIndex = episodeByIdAndSeason.episodeIndex
    val seasons = episodeByIdAndSeason.isSeries
    // The same isSeries flag later picks the next or previous label and decides whether the loaded
    // title is used.
    activity2.autoPlayEnabled = seasons
    activity2.currentPosterId = episodeByIdAndSeason.genre
    // buildEpisodeTitle is called only after seasons, indices and poster id are stored on the
    // activity.
    activity2.sourceLabel = activity2.buildEpisodeTitle()
    val sources2 = activity2.sourceList
    // The activity's list is refilled in place, so the same list object is kept.
    sources2.clear()
    sources2.addAll(episodeByIdAndSeason.sources)
    if (!seasons) {
        val loadedTitle = episodeByIdAndSeason.title
        // For non-series loads, a blank title leaves the current title unchanged.
        if (!loadedTitle.isBlank()) {
            activity2.currentTitle = loadedTitle
        }
    }
    activity2.updateTitle()
    ViewUtils.setVisible(activity2.binding.bottomBar, !activity2.isLive)
    activity2.binding.qualityText.setText(if (seasons) R.string.next else R.string.previous)
    activity2.updateControlsVisibility()
    activity2.updateSourceLabel()
    // The remote value is in seconds and is stored in milliseconds; for example 90 gives 90000,
    // and the default 0 gives 0.
    activity2.seekTargetMs = ServerConfigManager.getRemoteInt(0, "intro_seconds") * 1000L
    if (sources2.isEmpty()) {
        activity2.showError(null as String?)
    } else {
        // For live content, the preselected index is used if it lies in 0 until size, otherwise
        // the saved index if it also lies in 0 until size, otherwise 0; for example, 3 sources,
        // selectedEpisodeIndex -1 and a saved index of -1 give 0.
        val selectedIndex = if (activity2.isLive) {
            val sourcesSize = sources2.size
            var index = activity2.selectedEpisodeIndex
            if (index < 0 || index >= sourcesSize) {
                val savedSourceIndex = PlayerActivity.getSavedSourceIndex(activity2)
                index = if (savedSourceIndex >= 0 && savedSourceIndex < sourcesSize) savedSourceIndex else 0
            }
            index
        } else {
            ServerResolver.selectIndex(activity2.selectedEpisodeIndex, PlayerActivity.getSavedSourceIndex(activity2), sources2)
        }
        val autoplayServers = SessionStore.sp.getBoolean("autoplay_servers", false)
        // Playback starts on its own when the autoplay_servers preference is on, carryOn is set or
        // the content is live; only this path passes true.
        if (autoplayServers || activity2.carryOn || activity2.isLive) {
            activity2.playFromQueue(selectedIndex, true)
        } else {
            val sourcesSize2 = sources2.size
            val selectedEpisodeIndex2 = activity2.selectedEpisodeIndex
            if (selectedEpisodeIndex2 < 0 || selectedEpisodeIndex2 >= sourcesSize2) {
                // No valid preselected source: let the user pick a server
                activity2.autoPlay3 = true
                activity2.clearShowingSettings()
                activity2.showServerPicker()
            } else {
                activity2.playFromQueue(selectedIndex, false)
            }
        }
    }
}
