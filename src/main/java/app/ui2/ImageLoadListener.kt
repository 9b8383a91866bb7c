/*
 * Reports image load results either to the poster viewer activity (kind 0) or, for any other kind,
 * to an ImageRequest. For the viewer, each callback updates the loading, hint and error views and
 * the imageLoaded flag, then refreshes the UI. For a request, it posts a RequestStatusRunnable
 * with status 2 from f or 3 from j through ImageLoader.mainHandler.
 */
package app.ui2

import android.content.Context
import android.net.ConnectivityManager
import android.view.View
import app.artwork.ImageLoader
import app.artwork.ImageRequest
import app.artwork.RequestStatusRunnable
import com.garvenix.orgs.R
import com.garvenix.orgs.ui.common.PosterViewerActivity

class ImageLoadListener(private val kind: Int, private val target: Any) : c3.f_2 {
    override fun f(resource: Any?, model: Any, imageTarget: d3.g_2, dataSource: Int) {
        when (kind) {
            0 -> {
                val activity = target as PosterViewerActivity
                activity.hideLoading()
                activity.error.visibility = View.GONE
                activity.hint.visibility = View.VISIBLE
                activity.imageLoaded = true
                activity.refreshUi()
            }
            else -> {
                // The status update is posted through ImageLoader.mainHandler rather than run
                // directly in this callback.
                ImageLoader.mainHandler.post(RequestStatusRunnable(target as ImageRequest, 2))
            }
        }
    }

    override fun j(e: M2.u_2?, imageTarget: d3.g_2): Boolean {
        when (kind) {
            0 -> {
                val activity = target as PosterViewerActivity
                activity.hideLoading()
                val errorText = activity.errorText
                val connectivity = activity.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
                // A missing ConnectivityManager or no connected active network counts as offline
                // and shows the no-internet message; otherwise the image error message is shown.
                val hasInternet = connectivity?.activeNetworkInfo?.isConnected == true
                errorText.setText(if (hasInternet) R.string.no_image_error else R.string.no_internet_error)
                activity.error.visibility = View.VISIBLE
                activity.imageLoaded = false
                activity.refreshUi()
                return false
            }
            else -> {
                ImageLoader.mainHandler.post(RequestStatusRunnable(target as ImageRequest, 3))
                return false
            }
        }
    }
}
