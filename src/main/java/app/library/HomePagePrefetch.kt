/*
 * Fetches the home page, then on the main thread preloads up to four images from the first section
 * that has posters. RemoteRepository.hot() is called only after that.
 */
package app.library

import android.content.Context
import app.artwork.MediaUtils
import app.artwork.ViewUtils
import app.extractor.ClientFactory
import com.garvenix.orgs.data.remote.RemoteRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object HomePagePrefetch {

    suspend fun prefetch(
        forceRefresh: Boolean,
        loader: ClientFactory,
        appContext: Context?,
    ) {
        val home = RemoteRepository.fetchHomePage(forceRefresh)
        withContext(Dispatchers.Main) {
            home.sections.firstOrNull { it.posters.isNotEmpty() }?.let { first ->
                val large = first.posterSize.equals("large", ignoreCase = true)
                // appContext must be non-null whenever such a section exists, or this throws.
                val context = appContext!!
                MediaUtils.preloadImages(
                    context,
                    ArrayList<String?>(first.posters.take(4).map { it.image.ifBlank { it.cover } }),
                    ViewUtils.dpToPx(context, if (large) 150.0f else 124.0f),
                    ViewUtils.dpToPx(context, if (large) 218.0f else 180.0f),
                )
            }
        }
        RemoteRepository.hot()
    }
}
