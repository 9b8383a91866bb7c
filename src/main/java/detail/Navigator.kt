/*
 * Builds the intents that open the detail screen.
 */
package detail

import android.content.Context
import android.content.Intent
import com.garvenix.orgs.ui.detail.DetailActivity

object Navigator {
    /** The prefill values are shown while the post loads; null leaves them out. */
    @JvmStatic
    fun intentDetail(context: Context, postId: String, title: String?, subtitle: String?, image: String?, cover: String?): Intent =
        Intent(context, DetailActivity::class.java)
            .putExtra("post_id", postId)
            .putExtra("prefill_title", title)
            .putExtra("prefill_subtitle", subtitle)
            .putExtra("prefill_image", image)
            .putExtra("prefill_cover", cover)
}
