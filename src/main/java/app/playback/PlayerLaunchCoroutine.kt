/*
 * Loads episode metadata off the main thread, picks a server from a per-episode cache, prepares a
 * playback session and hands it to the player activity through a token. Ownership moves from the
 * holder field to the stored session before launch, and the finally block releases anything still
 * held.
 */
package app.playback

import androidx.lifecycle.Lifecycle
import app.diagnostics.ErrorKind
import app.library.SessionStore
import app.artwork.ViewUtils as ToastHelper
import com.garvenix.orgs.R
import com.garvenix.orgs.data.remote.ServerResolver
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

internal suspend fun PlaybackLoader.PrepareCoroutine(
  scope: CoroutineScope,
): Unit {
  var retained: PlaybkResult? = null
  try {
    val episodeMetadata = withContext(Dispatchers.IO) {
      resumeEpisode()
    }
    ServerResolver.resolveServer()
    result = episodeMetadata
    // The episode id is added only when it is non-blank: post 7 with episode "3" gives
    // "player_server_7_3", and a blank episode gives "player_server_7".
    val cacheKey = if (episodeMetadata.episodeId.isBlank()) "player_server_${postId}" else "player_server_${postId}_${episodeMetadata.episodeId}"
    val cachedServer = SessionStore.sp.getString(cacheKey, null)?.toIntOrNull()
    // A missing or non-numeric cached value is passed as -1.
    selectedIndex = ServerResolver.selectIndex(startPosition, cachedServer ?: -1, episodeMetadata.sources)
    // When carryOn is set, autoplay is on regardless of the stored preference.
    val autoplay = SessionStore.sp.getBoolean("autoplay_servers", false) || carryOn
    retained = PlaybackPreparer.prepareMedia(activity.applicationContext, postId, episodeMetadata.episodeId, episodeMetadata.title, episodeMetadata.image, episodeMetadata.sources, selectedIndex, autoplay, preferQuality.orEmpty()) { current, total, sourceIndex, preparing ->
      onServerSelected(episodeMetadata, autoplay)(current, total, sourceIndex, preparing)
    }
    holder = retained
    // This runs after holder is set, so a cancellation here still lets finally release the
    // session.
    scope.ensureActive()
    if (retained == null) {
      markPrepared()
      return
    }
    // Returning here leaves holder set, so finally releases the session and no player is opened.
    if (!activity.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) return
    val retainedSession = retained.copy(seasons = episodeMetadata.seasons, season = episodeMetadata.season, episode = episodeMetadata.episode, isSerie = episodeMetadata.isSerie)
    // The player activity picks up the prepared session through this token.
    val handoffToken = PlaybackPreparer.retainSession(retainedSession)
    // Clearing holder and setting disposed stop finally from releasing the handed-off session or
    // the loader again.
    holder = null
    disposed = true
    this@PrepareCoroutine.release()
    return try {
      val intent = PlayerUtils.buildPlayerIntent(activity, postId, episodeMetadata.episodeId, episodeMetadata.title, episodeMetadata.image, false, retainedSession.sourceIndex, carryOn, preferQuality.orEmpty()).putExtra("prepared_session_token", handoffToken)
      activity.startActivity(intent)
      return
    } catch (exception: Exception) {
      reporter.report(ErrorKind.OPEN_UI, exception)
      // Dropping the token keeps the stored session from lingering after a failed launch.
      PlaybackPreparer.removeSession(handoffToken)
      ToastHelper.showToast(activity, activity.getString(R.string.error_open_player))
      return
    }
  } catch (exception: CancellationException) {
    // Rethrown so that cancellation is not reported as an error.
    throw exception
  } catch (exception: PolicyException) {
    showError(exception)
  } catch (exception: Exception) {
    if (disposed || activity.isFinishing() || activity.isDestroyed()) return
    reporter.report(ErrorKind.PREPARATION, exception)
    // Loaded metadata with sources still counts as prepared. Otherwise a generic policy error is
    // shown.
    if (result != null && result!!.sources.isNotEmpty()) markPrepared() else showError(PolicyException())
  } finally {
    // A session that was not handed off to the player is released here.
    holder?.let { PlaybackPreparer.releaseSession(it) }
    holder = null
    if (!disposed) this.release()
  }
}
