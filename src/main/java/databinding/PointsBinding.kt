/*
 * The views of the points screen's layout, as PointsActivity finds them (in the order of its
 * constructor call there).
 */
package databinding

import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.viewbinding.ViewBinding

/**
 * Stores twenty-six already-found views as public fields with no lookup or check. The constructor
 * is positional and most slots are TextView, so a caller must pass arguments in exactly this
 * order: a swapped pair of TextViews still compiles and fills the wrong view.
 */
class PointsBinding(
    @JvmField val root: LinearLayout,
    @JvmField val back: ImageView,
    @JvmField val buyDownload: TextView,
    @JvmField val buyNoAds: TextView,
    @JvmField val capNote: TextView,
    @JvmField val capText: TextView,
    @JvmField val progressText: TextView,
    @JvmField val progressBar: ProgressBar,
    @JvmField val downloadCost: TextView,
    @JvmField val downloadStatus: TextView,
    @JvmField val login: LinearLayout,
    @JvmField val noAdsCost: TextView,
    @JvmField val noAdsPrice: TextView,
    @JvmField val noAdsStatus: TextView,
    @JvmField val points: TextView,
    @JvmField val progressLabel: TextView,
    @JvmField val quotaText: TextView,
    @JvmField val status: TextView,
    @JvmField val walletBadge: TextView,
    @JvmField val walletHint: TextView,
    @JvmField val walletProgress: TextView,
    @JvmField val walletSpent: TextView,
    @JvmField val claimReward: LinearLayout,
    @JvmField val walletTip: TextView,
    @JvmField val earnBadge: TextView,
    @JvmField val watchAd: TextView,
) : ViewBinding {
    /**
     * Satisfies ViewBinding by returning root itself, typed as LinearLayout so callers need no
     * cast.
     */
    override fun getRoot(): LinearLayout = root
}
