/*
 * Loads an actor's filmography and restarts the credits list from scratch. On failure it shows a
 * snackbar and returns with the list untouched. On success it stores the movies, empties the
 * adapter and its seen-id set, updates the count and empty labels, then lets loadNextPage refill
 * the list. Both paths end the swipe-refresh spinner.
 */
package app.ui.handlers

import android.view.ViewGroup
import app.ui2.showDefaultSnackbar
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.artwork.ViewUtils
import app.ui2.ItemDiffCallback
import app.ui2.VisibilityHelper
import com.garvenix.orgs.R
import com.garvenix.orgs.data.remote.RemoteRepository
import com.garvenix.orgs.ui.actor.ActorActivity
import androidx.recyclerview.widget.DiffUtil

internal suspend fun loadActorsPage(
    activity: ActorActivity,
) {
    val result = RemoteRepository.fetchActorMovies(activity.actorId)
    val movies = result.items
    VisibilityHelper.setVisibility(4, activity.binding.progress, false)
    if (!result.ok) {
        showDefaultSnackbar(activity.binding.root, ActorSnackbarAction(activity, 2))
        activity.findViewById<ViewGroup>(android.R.id.content)
            ?.findViewById<SwipeRefreshLayout>(R.id.refresh)
            ?.let { sr -> sr.isRefreshing = false }
        return
    }
    activity.movies = movies
    activity.loadedCount = 0
    val adapter = activity.creditsAdapter
    val oldItems = adapter.items
    // The old contents are copied before clear and newList is read after it, so the diff always
    // runs from the old items to an empty list.
    val oldList = oldItems.toList()
    adapter.seenIds.clear()
    oldItems.clear()
    val newList = oldItems.toList()
    DiffUtil.calculateDiff(
        ItemDiffCallback(oldList, newList, 0),
        false
    ).dispatchUpdatesTo(adapter)
    activity.binding.countLabel.text = activity.resources.getString(R.string.actor_filmography, movies.size)
    ViewUtils.setVisible(activity.binding.countLabel, movies.isNotEmpty())
    ViewUtils.setVisible(activity.binding.emptyLabel, movies.isEmpty())
    activity.loadNextPage()
    activity.findViewById<ViewGroup>(android.R.id.content)
        ?.findViewById<SwipeRefreshLayout>(R.id.refresh)
        ?.let { sr -> sr.isRefreshing = false }
}
