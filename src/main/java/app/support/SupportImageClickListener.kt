/*
 * The three buttons of a support form's picture (SupportImageHolder kind 1), by index: 0 picks a
 * picture from the device, 1 takes a picture of the screen the form was opened from (the capture
 * target the holder's provider gives; none gives the save-failed notice), 2 removes the picture.
 * A tap while the holder is loading or busy does nothing.
 */
package app.support

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import androidx.activity.result.ActivityResultLauncher
import app.capture.BitmapSaveJob
import app.capture.CaptureTarget
import app.ui2.SupportImageHolder
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class SupportImageClickListener(
    private val holder: SupportImageHolder,
    private val index: Int
) : View.OnClickListener {

    @Suppress("UNCHECKED_CAST")
    override fun onClick(v: View?) {
        if (!holder.isIdle()) return
        when (index) {
            0 -> (holder.disposable as ActivityResultLauncher<String>).launch("image/*")
            1 -> {
                val target = (holder.handler as () -> Any?).invoke() as CaptureTarget?
                val view = target?.view
                if (view == null || view.width <= 0 || view.height <= 0) {
                    holder.announceError()
                    return
                }
                val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                view.draw(Canvas(bitmap))
                (holder.context as CoroutineScope).launch { BitmapSaveJob(holder, bitmap).save() }
            }
            else -> {
                holder.imageBytes = null
                (holder.cachedFile as File?)?.delete()
                holder.cachedFile = null
                holder.updateImage()
            }
        }
    }
}
