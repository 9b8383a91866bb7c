/*
 * The views of the detail screen's layout (activity_detail), as DetailActivity finds them.
 */
package databinding

import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.imageview.ShapeableImageView
import androidx.viewbinding.ViewBinding

class ActivityDetailBinding(
    @JvmField val root: FrameLayout,
    @JvmField val btnDislike: LinearLayout,
    @JvmField val txtDislikeCount: TextView,
    @JvmField val imgDislike: ImageView,
    @JvmField val actionDownload: LinearLayout,
    @JvmField val btnLike: LinearLayout,
    @JvmField val txtLikeCount: TextView,
    @JvmField val imgLike: ImageView,
    @JvmField val btnFavorite: LinearLayout,
    @JvmField val imgFavorite: ImageView,
    @JvmField val btnRating: LinearLayout,
    @JvmField val txtRating: TextView,
    @JvmField val btnShare: LinearLayout,
    @JvmField val adContainer: FrameLayout,
    @JvmField val imgBackdrop: ImageView,
    @JvmField val btnBack: ImageView,
    @JvmField val btnBell: ImageView,
    @JvmField val btnOptions: ImageView,
    @JvmField val btnTrailer: LinearLayout,
    @JvmField val btnPlay: LinearLayout,
    @JvmField val imgPlay: ImageView,
    @JvmField val txtPlay: TextView,
    @JvmField val txtNotice: TextView,
    @JvmField val rvSimilar: RecyclerView,
    @JvmField val similarSection: LinearLayout,
    @JvmField val commentsPreview: LayoutCommentsPreviewBinding,
    @JvmField val actionRow: LinearLayout,
    @JvmField val contentContainer: LinearLayout,
    @JvmField val txtEpisodeCount: TextView,
    @JvmField val rvEpisodes: RecyclerView,
    @JvmField val episodesSection: LinearLayout,
    @JvmField val txtType: TextView,
    @JvmField val genreContainer: LinearLayout,
    @JvmField val heroFrame: FrameLayout,
    @JvmField val heroShadeTop: View,
    @JvmField val heroShadeBottom: View,
    @JvmField val heroPlaceholder: View,
    @JvmField val reactionBar: LinearLayout,
    @JvmField val txtModeCards: TextView,
    @JvmField val txtModeSquares: TextView,
    @JvmField val btnSortOrder: LinearLayout,
    @JvmField val txtSortOrder: TextView,
    @JvmField val imgPoster: ShapeableImageView,
    @JvmField val resumeContainer: LinearLayout,
    @JvmField val txtResume: TextView,
    @JvmField val imgResume: ShapeableImageView,
    @JvmField val scrollView: NestedScrollView,
    @JvmField val btnSeasonPicker: LinearLayout,
    @JvmField val txtSeason: TextView,
    @JvmField val recommendedSection: LinearLayout,
    @JvmField val rvRecommended: RecyclerView,
    @JvmField val ratingChip: LinearLayout,
    @JvmField val txtRatingChip: TextView,
    @JvmField val dividerImdb: View,
    @JvmField val dividerYear: View,
    @JvmField val imdbChip: LinearLayout,
    @JvmField val txtImdb: TextView,
    @JvmField val yearChip: LinearLayout,
    @JvmField val txtYear: TextView,
    @JvmField val badgesRow: LinearLayout,
    @JvmField val descriptionSection: LinearLayout,
    @JvmField val txtDescriptionToggle: TextView,
    @JvmField val txtDescription: TextView,
    @JvmField val txtTitle: TextView,
    @JvmField val txtSubtitle: TextView,
    @JvmField val topBar: LinearLayout,
    @JvmField val btnEpisodes: LinearLayout,
    @JvmField val txtMeta: TextView,
    @JvmField val txtToolbarTitle: TextView,
) : ViewBinding {
    // Overrides ViewBinding's getRoot with the narrower FrameLayout return type, so callers get
    // the same object as root without a cast.
    override fun getRoot(): FrameLayout = root

    // The cast row that app.detail.ActorsLoader fills, and the credit line of LoadUserStatusTask.
    val castSection: LinearLayout get() = root.findViewById<LinearLayout>(com.garvenix.orgs.R.id.cast_section)!!
    // Like castSection above, each read runs findViewById over the root's subtree anew and caches
    // nothing, so a caller that uses the view repeatedly should keep it in a local. The !! turns a
    // layout without rv_cast into a NullPointerException at the read, not at construction.
    val rvCast: RecyclerView get() = root.findViewById<RecyclerView>(com.garvenix.orgs.R.id.rv_cast)!!
    // Found under root like the two above, so it must sit inside the same inflated hierarchy; the
    // constructor never checks that credit_text exists.
    val creditText: TextView get() = root.findViewById<TextView>(com.garvenix.orgs.R.id.credit_text)!!
}
