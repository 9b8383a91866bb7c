/*
 * Waits for the cast list, hides the cast section when it is empty, and otherwise shows it and
 * passes the actors to castAdapter as page 0 without replacing existing items.
 */
package app.detail

import app.artwork.setVisible
import com.garvenix.orgs.data.model.Actor
import com.garvenix.orgs.ui.detail.DetailActivity
import kotlinx.coroutines.Deferred

/**
 * Awaits the cast list and binds it to the cast section of the UI.
 */
internal class ActorsLoader(
    private val activity: DetailActivity,
    private val actorsDeferred: Deferred<List<Actor>>
) {
    suspend fun run() {
        val actors = actorsDeferred.await()
        if (actors.isEmpty()) {
            activity.binding.castSection.setVisible(false)
            return
        }
        activity.binding.castSection.setVisible(true)
        activity.castAdapter.setItems("actor", actors, replace = false, page = 0)
    }
}
