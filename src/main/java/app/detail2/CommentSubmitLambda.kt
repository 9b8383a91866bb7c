/*
 * Submits a comment by running SubmitRatingCoroutine on the IO dispatcher, then updates the dialog
 * with the Boolean it returns. On true, the code stores the sent text, clears the field, hides the
 * keyboard, shows a toast and restarts the comment load through startLoading. On false, it only
 * shows a toast.
 */
package app.detail2

import android.app.Dialog
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import app.account.MultiTypeAdapter
import app.artwork.ViewUtils
import app.databinding.DetailScreenBinding
import app.detail.DetailCallbacks
import com.garvenix.orgs.ui.detail.DetailActivity
import kotlin.jvm.internal.Ref.BooleanRef
import kotlin.jvm.internal.Ref.IntRef
import kotlin.jvm.internal.Ref.ObjectRef
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import com.garvenix.orgs.R

// Sends the comment on the IO dispatcher; on success clears the input, hides the keyboard and reloads the list.
suspend fun submitComment(
    isSubmitting: BooleanRef,
    textRef: ObjectRef<Any?>,
    commentText: String,
    binding: DetailScreenBinding,
    activity: DetailActivity,
    dialog: Dialog,
    detailId: String,
    resultRef: IntRef,
    jobRef: ObjectRef<Any?>,
    scope: CoroutineScope,
    repo: MultiTypeAdapter,
    store: DetailCallbacks,
) {
    // withContext suspends here until the IO block returns its Boolean. resultRef is shared with
    // that block and later passed to startLoading.
    val result: Boolean = withContext(
        Dispatchers.IO,
        SubmitRatingCoroutine(detailId, resultRef, commentText),
    )

    // This flag is cleared on both outcomes, once the IO call has returned.
    isSubmitting.element = false
    if (result) {
        // The sent text is kept in the shared ref that startLoading hands to the refresh
        // coroutine.
        textRef.element = commentText
        (binding.bottomDivider as EditText).setText("")
        val window = dialog.window
        if (window != null) {
            val decorView = window.decorView
            if (decorView != null) {
                val inputMethodManager =
                    activity.getSystemService("input_method") as? InputMethodManager
                inputMethodManager?.hideSoftInputFromWindow(decorView.windowToken, 0)
            }
        }
        ViewUtils.showToast(activity, activity.getString(R.string.comment_submit_lambda_toast))
        hideKeyboardAndShow(activity, dialog, binding)
        startLoading(
            jobRef,
            binding,
            scope,
            repo,
            activity,
            resultRef,
            textRef,
            dialog,
            store,
            detailId,
        )
    } else {
        ViewUtils.showToast(activity, activity.getString(R.string.comment_submit_lambda_toast_2))
    }
}
