/*
 * Reports image load results either to the poster viewer activity (kind 0) or, for any other kind,
 * to an ImageRequest. For the viewer, each callback updates the loading, hint and error views and
 * the imageLoaded flag, then refreshes the UI. For a request, it posts a RequestStatusRunnable
 * with status 2 on success or 3 on failure through ImageLoader.mainHandler.
 */
package app.ui2

import android.content.Context
import android.net.ConnectivityManager
import android.view.View
import app.artwork.ImageLoader
import app.artwork.ImageRequest
import app.artwork.RequestStatusRunnable
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.garvenix.orgs.R
import com.garvenix.orgs.ui.common.PosterViewerActivity

class ImageLoadListener(private val kind: Int, private val target: Any) : RequestListener<Any> {
    override fun onResourceReady(resource: Any, model: Any, imageTarget: Target<Any>?, dataSource: DataSource, isFirstResource: Boolean): Boolean {
        when (kind) {
            0 -> {
                val activity = target as PosterViewerActivity
                activity.hideLoading()
                activity.error.visibility = View.GONE
                activity.hint.visibility = View.VISIBLE
                activity.imageLoaded = true
                activity.refreshState()
            }
            else -> {
                // The status update is posted through ImageLoader.mainHandler rather than run
                // directly in this callback.
                ImageLoader.mainHandler.post(RequestStatusRunnable(target as ImageRequest, 2))
            }
        }
        // false lets Glide put the resource into the target as usual.
        return false
    }

    override fun onLoadFailed(e: GlideException?, model: Any?, imageTarget: Target<Any>, isFirstResource: Boolean): Boolean {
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
                activity.refreshState()
                return false
            }
            else -> {
                ImageLoader.mainHandler.post(RequestStatusRunnable(target as ImageRequest, 3))
                return false
            }
        }
    }
}
