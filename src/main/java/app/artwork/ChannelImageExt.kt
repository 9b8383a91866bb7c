/*
 * The image helpers the channel directory's rows call on their views and urls, over ImageLoader
 * and MediaUtils.
 */
package app.artwork

import android.widget.ImageView
import com.garvenix.orgs.R

fun String?.isPlaceholderUrl(): Boolean = MediaUtils.isPlaceholderUrl(this)

fun String?.isDirectMediaUrl(): Boolean = MediaUtils.isDirectMediaUrl(this)

fun ImageView.cancelRequest() = ImageLoader.cancelRequest(this)

/**
 * Loads url at width x height; onResult tells whether it loaded. preferAggressiveRetry is taken
 * for the callers' sake: ImageLoader has a single retry policy for every request.
 */
fun ImageView.loadImage(
    url: String?,
    width: Int,
    height: Int,
    preferAggressiveRetry: Boolean = false,
    placeholderRes: Int = R.drawable.poster_placeholder,
    onResult: (Boolean) -> Unit,
) {
    ImageLoader.load(this, url, width, height, placeholderResId = placeholderRes, callback = onResult)
}

/** Loads a channel's logo, centred inside the view; onFailed runs when it does not load. */
fun ImageView.loadChannelLogo(url: String?, onFailed: () -> Unit) {
    ImageLoader.load(this, url, 0, 0, centerInside = true, placeholderResId = 0) { loaded -> if (!loaded) onFailed() }
}
