/*
 * Fetches the post's comments on the IO dispatcher, then passes them to the activity with null as
 * the second argument.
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
        activity.bindComments(r, null)
    }
}
