/*
 * The views of the rating sheet's layout (sheet_rating), as DetailActivity finds them.
 */
package databinding

import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.imageview.ShapeableImageView
import androidx.viewbinding.ViewBinding

/**
 * Stores twenty-eight already-found views with no lookup or check, in a positional order the
 * caller must match. It carries two separate rows of five star images, star1 to star5 and
 * rateStar1 to rateStar5, so code that colours a rating has to pick the row it means. sheetScroll
 * is a plain ScrollView, not a NestedScrollView.
 */
class SheetReviewBinding(
    @JvmField val root: LinearLayout,
    @JvmField val star1: ImageView,
    @JvmField val star2: ImageView,
    @JvmField val star3: ImageView,
    @JvmField val star4: ImageView,
    @JvmField val star5: ImageView,
    @JvmField val chooserRow: LinearLayout,
    @JvmField val txtOption: TextView,
    @JvmField val btnClose: ImageView,
    @JvmField val txtEmpty: TextView,
    @JvmField val inputRow: LinearLayout,
    @JvmField val btnClear: ImageView,
    @JvmField val inputText: EditText,
    @JvmField val rvReviews: RecyclerView,
    @JvmField val progress: ProgressBar,
    @JvmField val txtCount: TextView,
    @JvmField val rateStar1: ImageView,
    @JvmField val rateStar2: ImageView,
    @JvmField val rateStar3: ImageView,
    @JvmField val rateStar4: ImageView,
    @JvmField val rateStar5: ImageView,
    @JvmField val btnSend: LinearLayout,
    @JvmField val txtSubmit: TextView,
    @JvmField val summaryRow: LinearLayout,
    @JvmField val txtSheetTitle: TextView,
    @JvmField val txtSheetHeader: TextView,
    @JvmField val sheetScroll: ScrollView,
    @JvmField val sheetContent: LinearLayout,
) : ViewBinding {
    /**
     * Returns root itself, narrowed to LinearLayout, as the ViewBinding root.
     */
    override fun getRoot(): LinearLayout = root
}
