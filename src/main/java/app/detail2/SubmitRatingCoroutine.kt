/*
 * The rating submit that submitComment runs on the IO dispatcher: it sends the star rating held
 * in resultRef with the comment text for the title detailId, as the stored user, and answers
 * whether the server took it (a new average came back). The sheet offers no option, so it is
 * sent empty.
 */
package app.detail2

import app.library.SessionStore
import com.garvenix.orgs.data.remote.RemoteRepository
import kotlin.jvm.internal.Ref.IntRef
import kotlinx.coroutines.CoroutineScope

class SubmitRatingCoroutine(
    private val detailId: String,
    private val resultRef: IntRef,
    private val commentText: String,
) : suspend (CoroutineScope) -> Boolean {
    override suspend fun invoke(scope: CoroutineScope): Boolean =
        RemoteRepository.addReview(
            detailId,
            resultRef.element,
            "",
            commentText,
            SessionStore.sp.getString("user_id", "") ?: "",
            SessionStore.getUserName(),
        ) != null
}
