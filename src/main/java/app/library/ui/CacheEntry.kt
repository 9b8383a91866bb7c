/*
 * Takes one post off the signed-in user's list on the server after My List removed it locally
 * (ChoiceDialogClickListener kind 3). The server only offers a toggle: when its answer says the
 * post is now saved, it had not been on the server's list, so the toggle is undone.
 */
package app.library.ui

import com.garvenix.orgs.data.remote.RemoteRepository
import kotlinx.coroutines.CoroutineScope

class CacheEntry(private val mediaId: String, private val completion: Any?) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        if (RemoteRepository.toggleMyList(mediaId) == true) {
            RemoteRepository.toggleMyList(mediaId)
        }
    }
}
