/*
 * A Glide listener for a failed load that hides the image view and shows a text placeholder filled
 * by ViewUtils.bindAvatarPlaceholder with fallbackText. It does this only if the image view's tag
 * still equals expectedTag, so a recycled view now bound to another item is left untouched.
 */
package app.artwork

import android.graphics.drawable.Drawable
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target

class TagCheckingListener(
    private val imageView: ImageView,
    private val placeholderView: TextView,
    private val expectedTag: String,
    private val fallbackText: String?,
) : RequestListener<Drawable> {

    override fun onResourceReady(
        resource: Drawable,
        model: Any,
        target: Target<Drawable>,
        dataSource: DataSource,
        isFirstResource: Boolean,
    ): Boolean {
        // Nothing happens on success; returning false lets Glide put the image into its target as
        // usual.
        return false
    }

    override fun onLoadFailed(
        e: GlideException?,
        model: Any?,
        target: Target<Drawable?>,
        isFirstResource: Boolean,
    ): Boolean {
        // Only swap to the text placeholder if the view still shows this request's image
        if (imageView.tag == expectedTag) {
            imageView.visibility = View.GONE
            placeholderView.visibility = View.VISIBLE
            ViewUtils.bindAvatarPlaceholder(placeholderView, fallbackText)
        }
        // True is returned even when the tag no longer matches, so Glide's own failure handling on
        // the target is skipped in both cases.
        return true
    }
}
