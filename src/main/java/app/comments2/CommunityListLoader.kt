/*
 * Looks up the suggestions for a comment's @ or # query: kind "users" gives accounts, "works"
 * gives titles. The request runs on the IO dispatcher; a failed or refused lookup gives an empty
 * list, so the suggestion panel stays closed.
 */
package app.comments2

import android.content.Context
import com.garvenix.orgs.data.model.CommunityReference
import com.garvenix.orgs.data.remote.RemoteRepository
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object CommunityListLoader {
    suspend fun list(context: Context, kind: String, query: String): List<CommunityReference> =
        withContext(Dispatchers.IO) {
            try {
                val result = RemoteRepository.searchCommunityReferences(kind, query.trim())
                if (result.ok) result.value.orEmpty() else emptyList()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                emptyList()
            }
        }
}
