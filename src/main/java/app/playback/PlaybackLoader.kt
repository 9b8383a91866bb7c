/*
 * Runs one playback preparation for a host activity. The launcher creates the loader, registers it
 * and runs load in the loader's scope, then passes the result to onPrepared or onFailed. load
 * fetches the post and, for a series or a requested episode, its seasons, and returns a
 * PreparedSession holding the filtered sources. Every exit path (success, failure, cancel, host
 * stop or destroy) sets cancelled and calls release, which dismisses the dialog, detaches the
 * observer and clears the registry slot. The source picker restarts the whole process through the
 * launcher for the chosen index.
 */
package app.playback

import android.content.Context
import android.media.session.PlaybackState
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import com.garvenix.orgs.R
import app.diagnostics.Diagnostics
import app.diagnostics.TrackedOperation
import com.garvenix.orgs.data.model.Poster
import com.garvenix.orgs.data.model.Season
import com.garvenix.orgs.data.model.Source
import com.garvenix.orgs.data.remote.RemoteRepository
import diagnostics.TracePhase
import diagnostics.Tracing
import dialogs.LockedContentDialog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import settings.AppFlags
import settings.AppState
import ui.DialogHolder
import widgets.Snackbars
import widgets.SourcePicker

/**
 * Prepares playback of one post or episode for the hosting [AppCompatActivity]: shows the loader dialog,
 * fetches the post (and its seasons for series) and then offers the playable sources.
 *
 * Instances are registered in [PlaybackLauncher.activeLoaders] and observe the host's lifecycle; stopping or
 * destroying the host cancels the preparation.
 */
class PlaybackLoader(
    @JvmField
    val activity: AppCompatActivity,
    val postId: String,
    private val episodeId: String,
    private val title: String,
    private val image: String,
    @JvmField
    val startPosition: Int,
    val carryOn: Boolean,
    val preferQuality: String?,
    private val preResolvedSources: List<Source>?,
) : DefaultLifecycleObserver {

    /**
     * Set by the launcher after launch, so cancel can stop the running preparation before it
     * cancels the whole scope.
     */
    var job: Job? = null
    /**
     * Filled by the launcher with load's result before onPrepared runs, so showPicker and
     * onSourceSelected use these sources before preResolvedSources.
     */
    var session: PreparedSession? = null
    /**
     * One guard flag shared by all exit paths. Once it is true, cancel and onFailed return at
     * once, and the picker's trailing callback sets it too.
     */
    private var cancelled = false
    var state: PlaybackState? = null
    /**
     * Dispatchers.Main.immediate resumes on the main thread without a redispatch, so onPrepared
     * and onFailed can touch dialogs, views and the lifecycle directly.
     */
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    val dialog = DialogHolder(activity)
    /**
     * Private and never reassigned in this class, so the picker always preselects the row at
     * startPosition.
     */
    var selectedIndex: Int = startPosition
    /**
     * Started at construction, so the traced preparation phase spans from start until onPrepared
     * or onFailed calls finish.
     */
    private val tracker = Tracing.startTrace()

    /**
     * Leaving the foreground ends the preparation silently: notify is false, so no picker is
     * posted.
     */
    override fun onStop(owner: LifecycleOwner) {
        cancel(notify = false)
    }

    /**
     * Covers destruction without an earlier stop; because cancelled is already set after a stop,
     * this second call returns at once.
     */
    override fun onDestroy(owner: LifecycleOwner) {
        cancel(notify = false)
    }

    /**
     * Loads the post and builds the session: the movie itself, or the requested (else the first) episode
     * of a series.
     */
    suspend fun load(): PreparedSession {
        // A failed fetch becomes a PlaybackPreparationException carrying the message and status,
        // which onFailed uses to choose the user message and whether to report.
        val result = RemoteRepository.getPost(postId)
        if (!result.ok) {
            throw PlaybackPreparationException(errorMessage = result.message, status = result.status)
        }
        // A successful result without a value still fails, with the exception's default fields.
        val poster: Poster = result.value ?: throw PlaybackPreparationException()
        // Movie path only for a non-series post with no requested episode; a series or any
        // non-blank episodeId goes to the seasons lookup.
        if (!poster.isSerie && episodeId.isBlank()) {
            // Pre-resolved sources take precedence over the post's own; the filter throws when
            // nothing playable remains, which aborts load.
            val sources = filterPlayableSources(preResolvedSources ?: poster.sources)
            val displayTitle = poster.primaryTitle
            // Title falls back to the caller's title when the poster's is blank; the image falls
            // back from the caller's to the poster image, then to the cover.
            val itemTitle = if (displayTitle.isBlank()) title else displayTitle
            var itemImage = image
            if (itemImage.isBlank()) {
                itemImage = poster.image
                if (itemImage.isBlank()) {
                    itemImage = poster.cover
                }
            }
            // A movie session has no seasons, both indexes at 0 and an empty episode id.
            return PreparedSession(sources, itemTitle, itemImage, false, emptyList(), 0, 0, "")
        }
        val seasonsResult = RemoteRepository.getSeasons(postId, episodeId, preResolvedSources == null)
        if (!seasonsResult.ok) {
            throw PlaybackPreparationException(errorMessage = seasonsResult.message, status = seasonsResult.status)
        }
        // Seasons without episodes are dropped first, so the seasonIndex stored in the session
        // counts positions in this filtered list.
        val seasons = (seasonsResult.value ?: emptyList()).filter { it.episodes.isNotEmpty() }
        // With an episode id, the first season containing it wins; without one, episode 0 of the
        // first non-empty season is taken. Example: seasons [a,b] and [c] with episodeId "c" give
        // -1 for the first, then index 0 in the second, so the session holds seasonIndex 1,
        // episodeIndex 0.
        seasons.forEachIndexed { seasonIndex, season ->
            val episodeIndex =
                if (!episodeId.isBlank()) season.episodes.indexOfFirst { it.id == episodeId } else 0
            if (episodeIndex >= 0) {
                val episode = season.episodes[episodeIndex]
                // The filter throws when the matched episode has nothing playable, so load fails
                // instead of trying another episode.
                val sources = filterPlayableSources(preResolvedSources ?: episode.sources)
                val displayTitle = poster.primaryTitle
                val itemTitle = if (displayTitle.isBlank()) title else displayTitle
                var itemImage = image
                // For episodes the image falls back to the episode image, then the poster image;
                // the cover is not consulted here.
                if (itemImage.isBlank()) {
                    itemImage = episode.image
                    if (itemImage.isBlank()) {
                        itemImage = poster.image
                    }
                }
                return PreparedSession(sources, itemTitle, itemImage, true, seasons, seasonIndex, episodeIndex, episode.id)

            }
        }
        // Reached when no remaining season contains the requested episode, or when every season
        // was empty.
        throw PlaybackPreparationException(noPlayableSource = true)
    }

    /**
     * Reports the finished preparation, unlinks this loader and offers the sources while the host is started.
     */
    fun onPrepared() {
        // Computed before cancelled is set below, so only a live, uncancelled preparation is
        // reported.
        val report = !cancelled && !activity.isFinishing && !activity.isDestroyed
        tracker.finish(TracePhase.PREPARATION, report = report)
        // Marks the loader as done so a later stop, destroy or dialog cancel skips cancel's
        // cleanup.
        cancelled = true
        release()
        // If the host is below STARTED, the prepared sources are not offered and nothing is shown.
        if (activity.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
            showPicker(true)
        }
    }

    /**
     * Reports the failed preparation, unlinks this loader and tells the user, offering a retry.
     */
    fun onFailed(error: PlaybackPreparationException) {
        // Failures that arrive after cancellation are dropped entirely, tracing included.
        if (cancelled) return
        val finishing = activity.isFinishing
        val noPlayableSource = error.noPlayableSource
        val status = error.status
        // Only server-side or unknown failures are reported: a status below 0 or at least 500. For
        // example, 503 is reported, while 404 or a no-playable-source error is not.
        val report = !finishing && !activity.isDestroyed && !noPlayableSource && (status < 0 || status >= 500)
        tracker.finish(TracePhase.PREPARATION, error, report)
        cancelled = true
        release()
        if (!activity.isFinishing && !activity.isDestroyed &&
            activity.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)
        ) {
            // HTTP 423 (Locked)
            if (status == 423 && AppFlags.lockedDialogEnabled) {
                LockedContentDialog.show(activity)
            } else if (!AppState.silentErrors) {
                // A message from the server wins. Only a blank one falls back to status-specific
                // strings, checked in this order: 423, 403, 404, no playable source, then the
                // generic message.
                var message = error.errorMessage
                if (message.isBlank()) {
                    message = when {
                        status == 423 -> activity.getString(2131887815)
                        status == 403 -> activity.getString(2131887119)
                        status == 404 -> activity.getString(2131887120)
                        noPlayableSource -> activity.getString(2131887159)
                        else -> Snackbars.defaultErrorMessage(activity)
                    }
                }
                val view = activity.findViewById<View>(android.R.id.content)
                // Retry starts a fresh loader through the launcher at the original start position,
                // reusing this loader's session or pre-resolved sources.
                Snackbars.show(view, message) { onSourceSelected(startPosition) }
            }
        }
    }

    /**
     * Stops all pending work, dismisses the loader, and unlinks this instance from lifecycle and
     * [PlaybackLauncher.activeLoaders]. Idempotent.
     *
     * @param notify afterwards post showing the source picker (without title).
     */
    fun cancel(notify: Boolean) {
        if (cancelled) return
        cancelled = true
        // The job is cancelled first, then the scope, which also stops anything else launched in
        // it; after this the scope cannot start new work.
        job?.cancel()
        scope.cancel()
        release()
        if (notify) {
            // Posted to the decor view so the picker opens after the current callback, such as the
            // dialog's cancel, has finished; false means the picker gets no cancel label.
            activity.window.decorView
                .post { showPicker(false) }
        }
    }

    /**
     * Removes the lifecycle observer and clears the registry slot, but only if this loader is still the active one.
     */
    fun release() {
        // Dismissing here ensures the loader dialog never outlives the loader on any exit path.
        val loaderDialog = dialog.dialog
        if (loaderDialog.isShowing) loaderDialog.dismiss()
        activity.lifecycle.removeObserver(this)
        val loaders = PlaybackLauncher.activeLoaders
        // The identity check leaves the entry alone when a newer loader already holds this
        // activity's slot.
        if (loaders[activity]?.get() === this) loaders.remove(activity)
    }

    /**
     * Opens the source picker for the prepared (or pre-resolved) sources.
     */
    fun showPicker(isPrepare: Boolean) {
        // Empty when neither a session nor pre-resolved sources exist; in that case no picker
        // appears.
        val pool = session?.sources ?: preResolvedSources ?: emptyList()
        if (activity.isFinishing || activity.isDestroyed || pool.isEmpty()) return
        // Only the picker shown after preparation gets a cancel label; the trailing lambda marks
        // this loader as cancelled.
        val cancelLabel = if (isPrepare) activity.getString(R.string.cancel) else null
        SourcePicker.show(
            activity,
            pool,
            selectedIndex,
            ::onSourceSelected,
            cancelLabel,
        ) { cancelled = true }
    }

    /**
     * Re-launches preparation starting at [index].
     */
    fun onSourceSelected(index: Int) {
        // The new loader uses this pool in place of the post's or episode's own sources, and the
        // seasons lookup is told that sources were supplied.
        val pool = session?.sources ?: preResolvedSources
        PlaybackLauncher.start(
            activity,
            postId,
            episodeId,
            title,
            image,
            index,
            carryOn,
            preferQuality,
            pool,
        )
    }

    // Members the prepare-then-open path calls (PlayerLaunchCoroutine's PrepareCoroutine,
    // SourceSelectionHandler, PlaybackResumeCoroutine).

    /** The prepared player while this loader still owns it; PrepareCoroutine's finally releases it. */
    var holder: PlaybkResult? = null
    /** Set once the prepared player has been handed over, so nothing here releases it again. */
    var disposed = false
    /** The episode loaded for this run (sources, title, art, series position). */
    var result: EpisodeMetadata? = null
    val context: Context get() = activity
    val statusDialog: DialogHolder get() = dialog
    val reporter = TrackedOperation(Diagnostics.currentOwnerKey, Diagnostics::ownerEpoch) {}
        .also { it.begin(Diagnostics.withStage("prepare", postId)) }

    /**
     * Loads the post (load) and gives its chosen episode as PrepareCoroutine reads it; a failed load
     * is the PolicyException PrepareCoroutine shows (showError), fatal when nothing playable is left.
     */
    suspend fun repo(): EpisodeMetadata {
        val loaded = try {
            load()
        } catch (e: PlaybackPreparationException) {
            throw PolicyException(e.status, e.errorMessage, e.noPlayableSource)
        }
        return EpisodeMetadata(ArrayList(loaded.sources), loaded.title, loaded.image, loaded.isSerie, loaded.seasons, loaded.seasonIndex, loaded.episodeIndex, loaded.episodeId)
    }

    suspend fun resumeEpisode(): EpisodeMetadata = PlaybackResumeCoroutine(this).run() as EpisodeMetadata

    /** No server got ready (or the open failed after loading): the loaded sources are offered as after load. */
    fun markPrepared() {
        result?.let { session = PreparedSession(it.sources, it.title, it.image, it.isSerie, it.seasons.filterIsInstance<Season>(), it.season, it.episode, it.episodeId) }
        onPrepared()
    }

    /** The progress callback prepareMedia reports each server to: the status dialog names it. */
    fun onServerSelected(episode: EpisodeMetadata, autoplay: Boolean) = SourceSelectionHandler(episode, this, autoplay)

    /** A failed preparation as onFailed tells it (the status's message, a retry). */
    fun showError(error: PolicyException) = onFailed(PlaybackPreparationException(error.message, error.code, error.fatal))

    companion object {
        /** Drops blank and YouTube sources; throws when none is left. */
        fun filterPlayableSources(sources: List<Source>): List<Source> {
            // Example: a source whose type is "YouTube" in any case, or whose url contains
            // youtu.be, is dropped, as is one with a blank url.
            val kept = sources.filter { source ->
                source.url.isNotBlank() &&
                    !source.type.equals("youtube", ignoreCase = true) &&
                    !source.url.contains("youtube.com") &&
                    !source.url.contains("youtu.be")
            }
            if (kept.isEmpty()) throw PlaybackPreparationException(noPlayableSource = true)
            return kept
        }
    }
}
