/*
 * Receives a channel image loaded for the radio notification (kind 0) and hands it to the
 * notification manager's callback, which redraws the notification with it. A failed load leaves
 * the notification with the artwork it has.
 */
package radio

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import androidx.media3.common.util.UnstableApi
import androidx.media3.ui.PlayerNotificationManager
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition

@UnstableApi
class ArtworkTarget(
    private val callback: PlayerNotificationManager.BitmapCallback,
    private val kind: Int,
    private val context: Context,
) : CustomTarget<Bitmap>() {
    override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
        if (kind == 0) callback.onBitmap(resource)
    }

    override fun onLoadCleared(placeholder: Drawable?) {
    }
}
