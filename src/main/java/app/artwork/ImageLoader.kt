/*
 * Loads images into ImageViews with Glide, keeping one ImageRequest per view in viewRequests. load
 * cancels any earlier request on the view, resolves the URL, and registers the new request. It
 * then either gives up early (detached view, dead activity, unusable URL) or starts a Glide load
 * with a 30s timeout. Every outcome reaches ImageRequest.complete or cancel on the main thread
 * through mainHandler, so callbacks never fire synchronously from Glide.
 */
package app.artwork

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.graphics.drawable.Drawable
import android.os.Handler
import android.os.Looper
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.garvenix.orgs.R
import com.garvenix.orgs.data.remote.ServerConfigManager
import java.lang.ref.WeakReference
import java.util.WeakHashMap

object ImageLoader {
    private const val TIMEOUT_MS = 30_000L

    /**
     * Keys are weak, so entries vanish with their views, and values are weak, so a request nobody
     * holds can be collected and simply reads as absent.
     */
    val viewRequests = WeakHashMap<ImageView, WeakReference<ImageRequest>>()
    val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Cancel any pending request for the given [view].
     */
    fun cancelRequest(view: ImageView) {
        // Removal is repeated after cancel so a stale entry whose request was already collected is
        // cleared too.
        viewRequests[view]?.get()?.cancel()
        viewRequests.remove(view)
    }

    /**
     * Load an image into the given [view].
     *
     * Any previously pending request on the same [view] is automatically
     * cancelled before the new load begins.
     */
    fun load(
        view: ImageView,
        url: String?,
        width: Int,
        height: Int,
        circleCrop: Boolean = false,
        saveCurrentAsPlaceholder: Boolean = false,
        centerInside: Boolean = false,
        placeholderResId: Int = R.drawable.poster_placeholder,
        callback: ((Boolean) -> Unit)?,
    ): ImageRequest {
        // Cancel any previous request on this view
        cancelRequest(view)

        // A null URL becomes an empty string; it then falls into the immediate-failure branch
        // below unless one of the URL checks accepts it.
        val trimmedUrl = url?.trim().orEmpty()
        // URLs matching isUnsupportedPosterPlaceholder keep their trimmed form; all others go
        // through ServerConfigManager.resolveUrl.
        val resolvedUrl = if (MediaUtils.isPlaceholderUrl(trimmedUrl)) {
            trimmedUrl
        } else {
            ServerConfigManager.resolveUrl(trimmedUrl)
        }
        val request = ImageRequest(
            view = view,
            url = resolvedUrl,
            width = width,
            height = height,
            circleCrop = circleCrop,
            saveCurrentAsPlaceholder = saveCurrentAsPlaceholder,
            centerInside = centerInside,
            placeholderResId = placeholderResId,
            callback = callback,
        )
        // Must precede the request.view read below, because that getter returns null unless this
        // map points back at the request.
        viewRequests[view] = WeakReference(request)

        if (request.view == null) return request

        // Walk the ContextWrapper chain; false if it reaches a finishing or destroyed
        // Activity or is still unwrapping after 12 steps
        fun Context.isHostAlive(): Boolean {
            var ctx = this
            repeat(12) {
                val current = ctx
                if (current is Activity) return !(current.isFinishing || current.isDestroyed)
                // A null or self-referencing baseContext ends the chain without an Activity, which
                // counts as alive, for example an application context.
                ctx = (current as? ContextWrapper)?.baseContext?.takeIf { it !== current } ?: return true
            }
            return false
        }

        // The host is finishing or destroyed: no timeout is posted, no load starts, and the
        // callback is dropped.
        if (!view.context.isHostAlive()) {
            request.cancel()
            return request
        }

        // Disposing the overlay handle also removes the pending timeout.
        request.transitionRequest?.onDispose = {
            ImageLoader.mainHandler.removeCallbacks(request.timeoutRunnable)
        }

        // Timeout: if the load hasn't completed within 30s, complete it as failed.
        mainHandler.postDelayed(request.timeoutRunnable, TIMEOUT_MS)

        // Posted rather than called directly, so the callback fires only after load has returned
        // the request to its caller.
        if (MediaUtils.isPlaceholderUrl(resolvedUrl) || !MediaUtils.isDirectMediaUrl(resolvedUrl)) {
            mainHandler.post {
                request.complete(success = false)
            }
            return request
        }

        // The size falls back from the argument to the measured size to the layout params. Params
        // may hold negative sentinels such as MATCH_PARENT, and the resizer then returns the URL
        // unchanged.
        val requestWidth = when {
            width > 0 -> width
            view.width > 0 -> view.width
            else -> view.layoutParams?.width ?: 0
        }
        val requestHeight = when {
            height > 0 -> height
            view.height > 0 -> view.height
            else -> view.layoutParams?.height ?: 0
        }
        // This only picks the URL; Glide's override below uses just the explicit width and height.
        val sizedUrl = TmdbUrlResizer.resizeTmdbUrl(requestWidth, requestHeight, resolvedUrl)

        var glideRequest = Glide.with(view)
            .load(sizedUrl)
            .diskCacheStrategy(DiskCacheStrategy.NONE)
        // A drawable saved from the view wins over the resource id, and an id of 0 gives null.
        val placeholderDrawable = request.placeholder
            ?: if (placeholderResId != 0) view.context.getDrawable(placeholderResId) else null
        glideRequest = glideRequest.placeholder(placeholderDrawable)
        glideRequest = glideRequest.error(placeholderDrawable)
        glideRequest = glideRequest.dontAnimate()
        // circleCrop takes precedence over centerInside; with neither flag set the image is
        // center-cropped.
        glideRequest = if (request.circleCrop) {
            glideRequest.circleCrop()
        } else if (request.centerInside) {
            glideRequest.centerInside()
        } else {
            glideRequest.centerCrop()
        }
        glideRequest = if (request.width > 0 && request.height > 0) {
            glideRequest.override(request.width, request.height)
        } else {
            glideRequest
        }

        glideRequest
            .listener(
                object : RequestListener<Drawable> {
                    override fun onResourceReady(
                        resource: Drawable,
                        model: Any,
                        target: Target<Drawable>?,
                        dataSource: DataSource,
                        isFirstResource: Boolean,
                    ): Boolean {
                        // Returning false lets Glide set the resource on the view itself; complete
                        // then skips clearing so the image stays.
                        mainHandler.post {
                            request.complete(success = true, clearExisting = false)
                        }
                        return false
                    }

                    override fun onLoadFailed(
                        e: GlideException?,
                        model: Any?,
                        target: Target<Drawable>,
                        isFirstResource: Boolean,
                    ): Boolean {
                        // Returning true stops Glide's own error handling on the target; complete
                        // then clears the view back to the placeholder.
                        mainHandler.post {
                            request.complete(success = false)
                        }
                        return true
                    }
                },
            )
            .into(view)

        return request
    }
}
