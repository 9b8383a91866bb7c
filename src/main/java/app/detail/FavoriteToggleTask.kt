/*
 * Toggles a poster's saved state. The remote repository is asked first, local LibraryStorage is
 * brought into line with its answer, and then the activity's favorite button is refreshed and a
 * toast is shown.
 */
package app.detail

import app.artwork.ViewUtils
import app.library.LibraryStorage
import com.garvenix.orgs.data.model.Poster
import com.garvenix.orgs.data.remote.RemoteRepository
import com.garvenix.orgs.ui.detail.DetailActivity

class FavoriteToggleTask(
    private val poster: Poster,
    private val activity: DetailActivity
) {
    suspend fun run() {
        val saved = RemoteRepository.toggleMyList(poster.id)
        // A true or false from the remote decides the state, and local storage is toggled only if
        // it disagrees, so a repeat run never flips it back; null uses the local toggle's returned
        // Boolean as the new state.
        val isNowFavorite = when (saved) {
            true -> {
                if (!LibraryStorage.isSavedItem(poster.id)) LibraryStorage.toggleSavedItem(poster)
                true
            }
            false -> {
                if (LibraryStorage.isSavedItem(poster.id)) LibraryStorage.toggleSavedItem(poster)
                false
            }
            // No remote state: toggle locally.
            null -> LibraryStorage.toggleSavedItem(poster)
        }
        activity.refreshFavoriteUi()

        val msg = activity.getString(if (isNowFavorite) 2131887033 else 2131887041)
        ViewUtils.showToast(activity, msg)
    }
}
