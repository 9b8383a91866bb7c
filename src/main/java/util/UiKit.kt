/*
 * Image loading with Glide, bottom sheets and sharing for the detail screen.
 */
package util

import android.app.Activity
import android.content.Intent
import android.graphics.drawable.Drawable
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.google.android.material.bottomsheet.BottomSheetDialog

object UiKit {

    /** A load that can be stopped before it ends. */
    fun interface Disposable {
        fun cancel()
    }

    /** Blank URLs and the server's "no image" markers count as no image. */
    @JvmStatic
    fun isPlaceholderUrl(url: String): Boolean {
        val value = url.trim().lowercase()
        return value.isEmpty() || value == "null" || value.endsWith("/placeholder.png") || value.endsWith("/default.jpg")
    }

    @JvmStatic
    fun loadImage(view: ImageView, url: String) {
        if (url.isBlank()) return
        Glide.with(view).load(url).into(view)
    }

    /** Tells [done] whether the image came; a blank URL is a failure at once. */
    @JvmStatic
    fun loadImageWithCallback(view: ImageView, url: String, done: (Boolean) -> Unit): Disposable {
        if (url.isBlank()) {
            done(false)
            return Disposable {}
        }
        Glide.with(view).load(url).listener(object : RequestListener<Drawable> {
            override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable>, isFirstResource: Boolean): Boolean {
                done(false)
                return false
            }

            override fun onResourceReady(resource: Drawable, model: Any, target: Target<Drawable>?, dataSource: DataSource, isFirstResource: Boolean): Boolean {
                done(true)
                return false
            }
        }).into(view)
        return Disposable { Glide.with(view).clear(view) }
    }

    @JvmStatic
    fun createBottomSheet(activity: Activity): BottomSheetDialog = BottomSheetDialog(activity)

    /** Shares the title with a link to it: /movie/ID or /series/ID on the server. */
    @JvmStatic
    fun shareContent(activity: Activity, title: String, kind: String, id: String) {
        val origin = com.garvenix.orgs.data.remote.ServerConfigManager.getOriginUrl()
        val text = "$title\n$origin/$kind/$id"
        val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)
        activity.startActivity(Intent.createChooser(send, title))
    }
}
