/*
 * Told when the detail poster image has loaded or failed; counts only for the load that asked.
 */
package gallery

import com.garvenix.orgs.ui.detail.DetailActivity

class PosterLoadCallback(
    private val kind: Int,
    private val token: Long,
    private val activity: DetailActivity,
    private val guard: String,
) : (Boolean) -> Unit {
    override fun invoke(loaded: Boolean) {
        if (!activity.isActiveRequest(token, guard)) return
        activity.loadState.markImageLoaded(token, true)
    }
}
