/*
 * Starts the secondary work once a poster is bound. Three IO fetches run in parallel while
 * episodes and the resume card are handled directly. Three child coroutines each await one fetch
 * and bind its section. Everything is started on the given scope, so cancelling the activity's
 * seasonJob stops fetches and binders together.
 */
package app.detail

import app.artwork.setVisible
import com.garvenix.orgs.data.model.Poster
import com.garvenix.orgs.data.remote.Repo.DetailPageResult
import com.garvenix.orgs.ui.detail.DetailActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

/**
 * Encapsulates the sequence of parallel loads launched when the primary
 * detail poster has been bound: cast, comments, related movies, episodes
 * and resume card updates.
 */
internal class DetailLoadLauncher(
    private val poster: Poster,
    private val activity: DetailActivity,
    private val detailResult: DetailPageResult?
) {
    suspend fun run(scope: CoroutineScope) {
        // Launch parallel fetches
        val castDeferred = scope.async(Dispatchers.IO) { CastLoader(detailResult, activity).run() }
        val commentsDeferred = scope.async(Dispatchers.IO) { CommentsFetcher(detailResult, activity).run() }
        val moviesDeferred = scope.async(Dispatchers.IO) { RelatedMoviesFetcher(poster, activity).run() }

        // Render episodes: prefer embedded seasons when series
        if (poster.isSerie) {
            // A series passes its embedded seasons to reloadEpisodes, which may be null.
            activity.reloadEpisodes(seasons = detailResult?.episodes)
        } else {
            // A movie has no episodes, so any primary episode load is cancelled and its flag
            // cleared before the section is hidden.
            activity.primaryEpisodeJob?.cancel()
            activity.episodesLoading = false
            activity.binding.episodesSection.setVisible(false)
        }

        // Bind cast UI
        scope.launch { ActorsLoader(activity, castDeferred).run() }

        // Bind comments UI
        scope.launch { CommentsLoader(activity, commentsDeferred, detailResult).run() }

        // Show recommendations: only for movies (skip if fetch returns nothing)
        scope.launch { RecommendationsLoader(activity, moviesDeferred).run() }

        // Update resume card
        activity.handleResumeWatching()
    }
}
