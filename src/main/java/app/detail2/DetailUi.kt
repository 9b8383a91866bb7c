/*
 * Drives the comment area of the detail screen. fetchResult wraps the remote reviews call, and
 * bindRatingStars paints the five-star picker and its label. startLoading launches the refresh
 * coroutine, and hideKeyboardAndShow switches the dialog from the synopsis to the info layout.
 * startLoading keeps at most one live load: it cancels the Job held in jobRef and then stores the
 * new one there. It passes jobRef and scope on, so the coroutine can start later loads the same
 * way.
 */
package app.detail2

import android.app.Dialog
import android.content.res.ColorStateList
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import androidx.core.content.ContextCompat
import app.account.MultiTypeAdapter
import app.artwork.ViewUtils
import app.base.ActivityBase
import app.data.BottomSheetManager
import app.databinding.DetailScreenBinding
import app.detail.DetailCallbacks
import app.library.SessionStore
import com.garvenix.orgs.data.remote.RemoteRepository
import com.garvenix.orgs.data.remote.Repo.ListResult
import com.garvenix.orgs.ui.detail.DetailActivity
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref.IntRef
import kotlin.jvm.internal.Ref.ObjectRef
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import app.ui2.clearPendingAction

val listCache = BottomSheetManager(10, false)

// Any failure other than cancellation gives an unsuccessful result.
suspend fun fetchResult(posterId: String): ListResult<*> {
    return try {
        RemoteRepository.fetchReviewsByPoster(posterId)
    } catch (e: CancellationException) {
        // Cancellation is rethrown so that a cancelled load stops instead of being reported as a
        // failed fetch.
        throw e
    } catch (e: Exception) {
        ListResult<Nothing>(false)
    }
}

// Fills the first [count] of the five stars and shows the matching rating label.
fun bindRatingStars(
    activity: ActivityBase,
    binding: DetailScreenBinding,
    count: Int,
) {
    val firstStar = binding.episodesDivider as ImageView
    val fourthStar = binding.reviewDivider as ImageView
    val fifthStar = binding.footerDivider as ImageView
    val stars = listOf(
        firstStar,
        binding.seasonsDivider as ImageView,
        binding.trailerDivider as ImageView,
        fourthStar,
        fifthStar,
    )
    var index = 0
    // color is reset on every pass, so after the loop it holds the fifth star's tint. The label
    // falls back to that tint when count is zero or less, and in that case it is always the
    // unfilled tint.
    var color = 2131100503
    for (view in stars) {
        color = 2131100503
        val next = index + 1
        // Stars before position count are filled. For example, count 3 fills the first three and
        // leaves the last two with the unfilled drawable and tint, while a negative count fills
        // none.
        val hit = if (index < count) true else false
        view.setImageResource(if (hit) 2131231484 else 2131231485)
        if (hit) {
            color = 2131100490
        }
        view.imageTintList = ColorStateList.valueOf(ContextCompat.getColor(activity, color))
        index = next
    }
    // Counts outside 1 to 5, including 0, get the fallback label.
    val textRes = when (count) {
        1 -> 2131887344
        2 -> 2131887345
        3 -> 2131887346
        4 -> 2131887347
        5 -> 2131887348
        else -> 2131887351
    }
    binding.rating.setText(textRes)
    binding.rating.setTextColor(ContextCompat.getColor(activity, if (count > 0) 2131100490 else color))
}

// Cancels the previous load and starts a new one.
fun startLoading(
    jobRef: ObjectRef<Any?>,
    binding: DetailScreenBinding,
    scope: CoroutineScope,
    adapter: MultiTypeAdapter,
    activity: DetailActivity,
    resultRef: IntRef,
    textRef: ObjectRef<Any?>,
    dialog: Dialog,
    callbacks: DetailCallbacks,
    detailId: String,
) {
    (jobRef.element as Job?)?.cancel(null)
    clearPendingAction(binding.root)
    // The progress bar is shown and castLayout is hidden before launch, so both are already in
    // place while the new job runs.
    ViewUtils.setVisibleAnimated(binding.spacer as ProgressBar, true)
    ViewUtils.setVisible(binding.castLayout, false)
    // The session generation is read now, so the coroutine receives the value current when this
    // load started. The new Job replaces the cancelled one in jobRef.
    jobRef.element = scope.launch(
        block = RefreshCommentsCoroutine(
            SessionStore.sessionGeneration,
            binding,
            adapter,
            activity,
            resultRef,
            textRef,
            dialog,
            callbacks,
            detailId,
            jobRef,
            scope,
        ),
    )
}

/**
 * Hides the soft keyboard using the dialog window's token, skipping that step when the dialog has
 * no window. It then hides the synopsis scroll view and shows the infoDivider layout.
 */
fun hideKeyboardAndShow(
    activity: DetailActivity,
    dialog: Dialog,
    binding: DetailScreenBinding,
) {
    val window = dialog.window
    if (window != null) {
        val decorView = window.decorView
        if (decorView != null) {
            val inputMethodManager =
                activity.getSystemService("input_method") as? InputMethodManager
            inputMethodManager?.hideSoftInputFromWindow(decorView.windowToken, 0)
        }
    }
    ViewUtils.setVisible(binding.synopsis as ScrollView, false)
    ViewUtils.setVisible(binding.infoDivider as LinearLayout, true)
}
