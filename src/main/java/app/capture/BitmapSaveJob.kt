/*
 * Encodes a bitmap as lossless PNG bytes off the main thread and hands them to the holder,
 * clearing its loading flag even when encoding or loading throws.
 */
package app.capture

import android.graphics.Bitmap
import app.ui2.SupportImageHolder
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Marks the holder busy while the bitmap is turned into bytes on the IO dispatcher and handed to it. */
class BitmapSaveJob(private val cache: SupportImageHolder, private val bitmap: Bitmap) {
    suspend fun save() {
        cache.setLoading(true)
        try {
            // Only the compression runs on Dispatchers.IO, and loadImage runs back on the caller's
            // context.
            cache.loadImage(withContext(Dispatchers.IO) {
                ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
            })
        }
        finally { cache.setLoading(false) }
    }
}
