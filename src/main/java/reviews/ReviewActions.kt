/*
 * The rating sheet's listeners: stars, the option, clearing the text, sending, showing and closing.
 */
package reviews

import android.app.Dialog
import android.content.DialogInterface
import android.view.View
import android.widget.FrameLayout
import android.widget.Toast
import app.account.MultiTypeAdapter
import com.garvenix.orgs.R
import com.garvenix.orgs.data.model.Source
import com.garvenix.orgs.data.remote.RemoteRepository
import com.garvenix.orgs.ui.detail.DetailActivity
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import databinding.SheetReviewBinding
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import storage.Prefs

/** Star [index] (0-based) sets a rating of index + 1. */
class StarClickListener(
    private val rating: Ref.IntRef,
    private val index: Int,
    private val activity: DetailActivity,
    private val binding: SheetReviewBinding,
    private val kind: Int,
) : View.OnClickListener {
    override fun onClick(v: View) {
        rating.element = index + 1
        ReviewSheet.renderStars(activity, binding, rating.element)
    }
}

/** The option marks the review as telling the story; a second tap takes the mark off. */
class ReviewOptionClickListener(
    private val activity: DetailActivity,
    private val binding: SheetReviewBinding,
    private val option: Ref.ObjectRef<String>,
    private val rating: Ref.IntRef,
    private val kind: Int,
) : View.OnClickListener {
    override fun onClick(v: View) {
        option.element = if (option.element.isEmpty()) activity.getString(R.string.spoiler) else ""
        binding.txtOption.text = option.element
    }
}

class ReviewActionClickListener(
    private val activity: DetailActivity,
    private val dialog: Dialog,
    private val binding: SheetReviewBinding,
    private val kind: Int,
) : View.OnClickListener {
    override fun onClick(v: View) {
        binding.inputText.setText("")
    }
}

/**
 * Sends the rating with the option and text. Without stars nothing is sent; a send already under
 * way blocks a second one. The new average goes to [onChanged] and the sheet closes.
 */
class ReviewSubmitClickListener(
    private val dialog: Dialog,
    private val adapter: MultiTypeAdapter,
    private val activity: DetailActivity,
    private val binding: SheetReviewBinding,
    private val postId: String,
    private val submitting: Ref.BooleanRef,
    private val rating: Ref.IntRef,
    private val option: Ref.ObjectRef<String>,
    private val scope: CoroutineScope,
    private val onChanged: (Any?) -> Unit,
) : View.OnClickListener {
    override fun onClick(v: View) {
        if (submitting.element) return
        if (rating.element !in 1..5) {
            Toast.makeText(activity, R.string.rate_first, Toast.LENGTH_SHORT).show()
            return
        }
        submitting.element = true
        val text = binding.inputText.text.toString().trim()
        scope.launch {
            val average = RemoteRepository.addReview(
                postId, rating.element, option.element, text,
                Prefs.sp.getString("user_id", "") ?: "", Prefs.sp.getString("user_name", "") ?: "",
            )
            submitting.element = false
            if (average == null) {
                Toast.makeText(activity, R.string.error, Toast.LENGTH_SHORT).show()
                return@launch
            }
            onChanged(average)
            dialog.dismiss()
        }
    }
}

/** The sheet opens fully expanded. */
class ReviewShowListener(
    private val dialog: Dialog,
    private val activity: DetailActivity,
    private val binding: SheetReviewBinding,
) : DialogInterface.OnShowListener {
    override fun onShow(d: DialogInterface) {
        val sheet = (dialog as? BottomSheetDialog)?.findViewById<FrameLayout>(com.google.android.material.R.id.design_bottom_sheet) ?: return
        BottomSheetBehavior.from(sheet).state = BottomSheetBehavior.STATE_EXPANDED
    }
}

/** Closing the sheet ends its requests. */
class ReviewDismissAction(private val scope: CoroutineScope, private val kind: Int) : () -> Unit {
    override fun invoke() = scope.cancel()
}

/** A source picked from the list: the player starts at it with the whole list. */
class SourcePickedAction(
    private val sources: List<Source>,
    private val activity: DetailActivity,
    private val contentId: String,
    private val contentTitle: String,
) : (Int) -> Unit {
    override fun invoke(index: Int) {
        DetailActivity.launchPlayer(activity, contentId, contentTitle, ArrayList(sources), index)
    }
}
