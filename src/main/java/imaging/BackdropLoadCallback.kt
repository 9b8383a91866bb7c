/*
 * Told when the detail backdrop has loaded or failed; a failure shows the placeholder again.
 */
package imaging

import com.garvenix.orgs.ui.detail.DetailActivity
import util.Views

class BackdropLoadCallback(
    private val activity: DetailActivity,
    private val token: Long,
    private val guard: String,
    private val url: String,
    private val kind: Int,
) : (Boolean) -> Unit {
    override fun invoke(loaded: Boolean) {
        if (!activity.isActiveRequest(token, guard) || activity.backdropUrl != url) return
        activity.loadState.markImageLoaded(token, false)
        Views.setVisible(activity.binding.heroPlaceholder, !loaded)
    }
}
