/*
 * The review load that startLoading launches on the detail screen's review sheet. It fetches the
 * title's reviews and drops the answer when the session changed meanwhile or the sheet closed.
 * Otherwise it hides the progress bar, hands the reviews to the list and shows it when there are
 * any. The viewer's own review sets the stars (resultRef) and the draft (textRef) that the write
 * form opens with. A failed load leaves the list hidden.
 */
package app.detail2

import android.app.Dialog
import android.widget.ProgressBar
import app.account.MultiTypeAdapter
import app.artwork.ViewUtils
import app.databinding.DetailScreenBinding
import app.detail.DetailCallbacks
import app.library.SessionStore
import com.garvenix.orgs.data.model.Comment
import com.garvenix.orgs.ui.detail.DetailActivity
import kotlin.jvm.internal.Ref.IntRef
import kotlin.jvm.internal.Ref.ObjectRef
import kotlinx.coroutines.CoroutineScope

class RefreshCommentsCoroutine(
    private val generation: Long,
    private val binding: DetailScreenBinding,
    private val adapter: MultiTypeAdapter,
    private val activity: DetailActivity,
    private val resultRef: IntRef,
    private val textRef: ObjectRef<Any?>,
    private val dialog: Dialog,
    private val callbacks: DetailCallbacks,
    private val detailId: String,
    private val jobRef: ObjectRef<Any?>,
    private val scope: CoroutineScope,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(p1: CoroutineScope) {
        val result = fetchResult(detailId)
        if (generation != SessionStore.sessionGeneration || !dialog.isShowing || activity.isFinishing) return
        ViewUtils.setVisibleAnimated(binding.spacer as ProgressBar, false)
        val reviews = if (result.ok) result.value.orEmpty().filterIsInstance<Comment>() else emptyList()
        val userId = SessionStore.getUserId()
        val mine = if (userId.isBlank()) null else reviews.firstOrNull { it.user_id == userId }
        if (mine != null) {
            resultRef.element = mine.rating
            textRef.element = mine.content
        }
        adapter.setItems(reviews)
        ViewUtils.setVisible(binding.castLayout, reviews.isNotEmpty())
    }
}
