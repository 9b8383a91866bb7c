/*
 * The result of an activity-result launcher. Kind 24 is the picture picked for a support form
 * (SupportImageHolder kind 1, GetContent for an image): no pick does nothing; otherwise the picked
 * file's bytes are read off the main thread in the holder's scope and handed to the holder, which
 * reports a read failure (null bytes) itself. The loading flag is cleared even when this throws.
 */
package app.tasks

import android.app.Activity
import android.net.Uri
import androidx.activity.result.ActivityResultCallback
import app.ui2.SupportImageHolder
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ImageResultCallback(private val kind: Int, private val target: Any) : ActivityResultCallback<Uri?> {
    override fun onActivityResult(result: Uri?) {
        when (kind) {
            24 -> {
                val uri = result ?: return
                val holder = target as SupportImageHolder
                val resolver = (holder.view as Activity).contentResolver
                (holder.context as CoroutineScope).launch {
                    holder.setLoading(true)
                    try {
                        holder.loadImage(withContext(Dispatchers.IO) {
                            try {
                                resolver.openInputStream(uri)?.use { it.readBytes() }
                            } catch (e: IOException) {
                                null
                            }
                        })
                    } finally {
                        holder.setLoading(false)
                    }
                }
            }
        }
    }
}
