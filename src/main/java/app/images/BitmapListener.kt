package app.images

import android.graphics.Bitmap
import app.graphics.ImageTarget

/** Told when a bitmap for a target has loaded. */
interface BitmapListener {
    fun onBitmapReady(target: ImageTarget?, bitmap: Bitmap?)
}
