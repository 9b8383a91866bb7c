/*
 * Fetches the post's comments on the IO dispatcher, then passes them and their replies to the
 * screen's comments preview.
 */
package app.detail

import com.garvenix.orgs.ui.detail.DetailActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class LoadSeasonsTask(
    private val activity: DetailActivity
) {
    public suspend fun run() {
        val r = withContext(Dispatchers.IO) { FetchSeasonsTask(activity).run() }
        DetailActivity.bindComments(activity, r.items, r.items.flatMap { it.replies })
    }
}
