/*
 * The rating sheet of the detail screen: its one-at-a-time guard, its stars and the loading of the
 * title's reviews (MultiTypeAdapter's rated comment rows, viewType 9). The viewer's own earlier
 * review fills in the stars and option.
 */
package reviews

import android.app.Activity
import android.app.Dialog
import android.widget.ImageView
import app.account.MultiTypeAdapter
import com.garvenix.orgs.data.remote.RemoteRepository
import databinding.SheetReviewBinding
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import storage.Prefs
import util.Views

object ReviewSheet {

    /** Lets one sheet per activity show at a time. */
    class Guard {
        private val open = java.util.WeakHashMap<Activity, Dialog>()

        fun isOpen(activity: Activity): Boolean = open[activity]?.isShowing == true

        /** The dismiss action runs once the sheet closes, and the slot is freed. */
        fun attach(dialog: Dialog, onDismiss: () -> Unit, activity: Activity) {
            open[activity] = dialog
            dialog.setOnDismissListener {
                open.remove(activity)
                onDismiss()
            }
        }

        /** false when the sheet could not be shown (the activity is closing). */
        fun show(dialog: Dialog): Boolean = runCatching { dialog.show() }.isSuccess && dialog.isShowing
    }

    @JvmField
    val guard = Guard()

    /** Stars up to [rating] are full, the rest empty; both rows show the same rating. */
    @JvmStatic
    fun renderStars(activity: Activity, binding: SheetReviewBinding, rating: Int) {
        val rows = listOf(
            listOf(binding.star1, binding.star2, binding.star3, binding.star4, binding.star5),
            listOf(binding.rateStar1, binding.rateStar2, binding.rateStar3, binding.rateStar4, binding.rateStar5),
        )
        for (row in rows) row.forEachIndexed { index, star: ImageView ->
            star.isSelected = index < rating
            star.alpha = if (index < rating) 1f else 0.35f
        }
        binding.btnSend.isEnabled = rating > 0
    }

    @JvmStatic
    fun loadReviews(
        binding: SheetReviewBinding,
        scope: CoroutineScope,
        adapter: MultiTypeAdapter,
        activity: Activity,
        rating: Ref.IntRef,
        option: Ref.ObjectRef<String>,
        dialog: Dialog,
        onChanged: (Any?) -> Unit,
        postId: String,
    ) {
        Views.setVisible(binding.progress, true)
        scope.launch {
            val result = RemoteRepository.getReviews(postId)
            Views.setVisible(binding.progress, false)
            val reviews = result.value ?: emptyList()
            adapter.setItems(reviews)
            binding.txtCount.text = reviews.size.toString()
            Views.setVisible(binding.txtEmpty, reviews.isEmpty())
            val userId = Prefs.sp.getString("user_id", "") ?: ""
            val own = reviews.firstOrNull { userId.isNotEmpty() && it.user_id == userId }
            if (own != null && rating.element == 0) {
                rating.element = own.rating
                option.element = own.badge_label
                binding.txtOption.text = own.badge_label
                renderStars(activity, binding, own.rating)
            }
        }
    }
}
