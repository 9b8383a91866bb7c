/*
 * Produces a standalone copy of the poster in the app cache for the save-as flow. Glide's target
 * yields the cached source file, BitmapFactory reads only its header to learn the type, and the
 * bytes are copied unchanged. The caller's ObjectRef receives the export file as soon as its name
 * is chosen, so either side can delete it after a failure.
 */
package app.ui2

import android.graphics.BitmapFactory
import android.webkit.MimeTypeMap
import com.bumptech.glide.Glide
import com.garvenix.orgs.ui.common.PosterViewerActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.runInterruptible
import java.io.File
import java.io.IOException
import java.util.UUID
import kotlin.jvm.internal.Ref.ObjectRef

/**
 * Fetches the poster through Glide, copies it into the export cache and returns the copy with its
 * MIME type and extension. A partly written copy is deleted on failure, and the Glide target is
 * always cleared.
 */
internal suspend fun PosterViewerActivity.exportCoroutine(
    outputRef: ObjectRef<File?>,
    scope: CoroutineScope
): PreparedImage {
    val target = Glide.with(applicationContext)
        .asFile()
        .load(posterUrl)
        .submit()
    try {
        // runInterruptible lets cancellation interrupt the blocking get, and ensureActive then
        // stops the work if the scope was cancelled in the meantime.
        val source = runInterruptible { target.get() }
        scope.ensureActive()
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(source.absolutePath, bounds)
        val mime = bounds.outMimeType
            ?.takeIf { it.startsWith("image/") }
            ?: throw IOException("Unsupported image")
        // An unknown type, or an extension with other characters such as a dot, falls back to
        // "img".
        val extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mime)
            ?.takeIf { it.matches(Regex("[a-zA-Z0-9]+")) }
            ?: "img"
        val directory = File(cacheDir, "poster_exports")
        if (!directory.isDirectory && !directory.mkdirs()) throw IOException("Export cache unavailable")
        val export = File(directory, "${UUID.randomUUID()}.$extension")
        outputRef.element = export
        source.inputStream().use { input ->
            export.outputStream().use { output -> input.copyTo(output) }
        }
        scope.ensureActive()
        return PreparedImage(export, mime, extension)
    } catch (error: Throwable) {
        outputRef.element?.delete()
        throw error
    } finally {
        Glide.with(applicationContext).clear(target)
    }
}
