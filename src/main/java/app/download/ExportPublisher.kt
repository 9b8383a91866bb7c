/*
 * Copies a finished download into shared storage so the gallery and other apps see it: into the
 * document tree the user chose (item.destinationTree) when there is one, else into the Movies
 * folder, through MediaStore from API 29 and as a plain file with a media scan below it. The item's
 * gallery fields record where the copy went and are saved before the copy starts, so a removal or
 * a later export finds it even after an interrupted run. Failures come back as an ExportResult
 * whose error is one of the download_gallery_* codes DownloadUtils.galleryErrorMessage shows. An
 * HLS release is first merged into one MP4 (HlsRemux).
 */
package app.download

import android.Manifest
import android.content.ContentValues
import android.content.Context
import android.content.pm.PackageManager
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.DocumentsContract
import android.provider.MediaStore
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

object ExportPublisher {

    /**
     * Publishes item's local file. cancelled is read between chunks; a cancelled copy removes
     * the partial copy and gives download_gallery_interrupted. save persists the item's fields.
     */
    fun publish(context: Context, item: DownloadItem, save: () -> Any?, cancelled: () -> Boolean): ExportResult {
        val source = File(item.localPath)
        if (!source.isFile) return ExportResult("", "download_gallery_storage_unavailable")
        if (item.isHls) return publishRelease(context, item, source, save, cancelled)
        return publishFile(context, item, source, item.galleryFileName.ifBlank { source.name }, save, cancelled)
    }

    // An HLS download is a folder of segments: they are merged (HlsRemux) into one MP4 beside
    // them, named as the release without its .hls, which is published and then deleted.
    private fun publishRelease(context: Context, item: DownloadItem, index: File, save: () -> Any?, cancelled: () -> Boolean): ExportResult {
        val release = index.parentFile!!
        val merged = File(release, "gallery.mp4")
        try {
            HlsRemux.merge(index, merged) { if (cancelled()) throw ExportFailure("download_gallery_interrupted") }
            val stem = release.name.removeSuffix(".hls")
            return publishFile(context, item, merged, item.galleryFileName.ifBlank { if (stem.endsWith(".mp4")) stem else "$stem.mp4" }, save, cancelled)
        } catch (e: Exception) {
            val code = when {
                e is IOException && DownloadHelpers.isNoSpaceError(e) -> "download_gallery_no_space"
                e.message?.startsWith("download_") == true -> e.message!!
                else -> "download_gallery_write_failed"
            }
            return ExportResult("", code, e)
        } finally {
            merged.delete()
        }
    }

    private fun publishFile(context: Context, item: DownloadItem, source: File, name: String, save: () -> Any?, cancelled: () -> Boolean): ExportResult {
        val mimeType = DownloadUtils.probeMimeType(source)
        return try {
            val uri = if (item.destinationTree.isNotBlank()) {
                copyToTree(context, item, source, name, mimeType, save, cancelled)
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                copyToMediaStore(context, item, source, name, mimeType, save, cancelled)
            } else {
                copyToMovies(context, item, source, name, save, cancelled)
            }
            ExportResult(uri)
        } catch (e: ExportFailure) {
            ExportResult("", e.code, e.cause)
        } catch (e: SecurityException) {
            ExportResult("", "download_gallery_permission_required", e)
        } catch (e: IOException) {
            val code = if (DownloadHelpers.isNoSpaceError(e)) "download_gallery_no_space" else "download_gallery_write_failed"
            ExportResult("", code, e)
        }
    }

    private class ExportFailure(val code: String, cause: Throwable? = null) : IOException(code, cause)

    // A new document in the chosen tree; a tree that lost its grant or no longer takes files is
    // reported as an invalid folder.
    private fun copyToTree(
        context: Context, item: DownloadItem, source: File, name: String, mimeType: String,
        save: () -> Any?, cancelled: () -> Boolean,
    ): String {
        if (!ChannelCopier.isUsableTree(context, item.destinationTree)) throw ExportFailure("download_gallery_folder_invalid")
        val tree = Uri.parse(item.destinationTree)
        val root = DocumentsContract.buildDocumentUriUsingTree(tree, DocumentsContract.getTreeDocumentId(tree))
        val resolver = context.contentResolver
        val document = DocumentsContract.createDocument(resolver, root, mimeType, name)
            ?: throw ExportFailure("download_gallery_write_failed")
        synchronized(item) {
            item.galleryDocumentUri = document.toString()
            item.galleryFileName = name
        }
        save()
        try {
            val output = resolver.openOutputStream(document, "w") ?: throw ExportFailure("download_gallery_write_failed")
            FileInputStream(source).use { input -> output.use { copy(input, it, cancelled) } }
        } catch (e: IOException) {
            runCatching { DocumentsContract.deleteDocument(resolver, document) }
            throw e
        }
        return document.toString()
    }

    // API 29 and later: a pending MediaStore entry under Movies, made visible once complete.
    private fun copyToMediaStore(
        context: Context, item: DownloadItem, source: File, name: String, mimeType: String,
        save: () -> Any?, cancelled: () -> Boolean,
    ): String {
        val resolver = context.contentResolver
        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, name)
            put(MediaStore.MediaColumns.MIME_TYPE, mimeType)
            put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_MOVIES)
            put(MediaStore.MediaColumns.IS_PENDING, 1)
        }
        val collection = MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
        val uri = resolver.insert(collection, values) ?: throw ExportFailure("download_gallery_storage_unavailable")
        synchronized(item) {
            item.exportUri = uri.toString()
            item.galleryFileName = name
        }
        save()
        try {
            val output = resolver.openOutputStream(uri, "w") ?: throw ExportFailure("download_gallery_write_failed")
            FileInputStream(source).use { input -> output.use { copy(input, it, cancelled) } }
            resolver.update(uri, ContentValues().apply { put(MediaStore.MediaColumns.IS_PENDING, 0) }, null, null)
        } catch (e: IOException) {
            runCatching { resolver.delete(uri, null, null) }
            throw e
        }
        return uri.toString()
    }

    // Below API 29: a file in the public Movies folder, which needs the storage permission, then
    // a media scan so the gallery lists it.
    private fun copyToMovies(
        context: Context, item: DownloadItem, source: File, name: String,
        save: () -> Any?, cancelled: () -> Boolean,
    ): String {
        if (context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            throw ExportFailure("download_gallery_permission_required")
        }
        @Suppress("DEPRECATION")
        val folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES)
        if (!folder.isDirectory && !folder.mkdirs()) throw ExportFailure("download_gallery_storage_unavailable")
        val target = File(folder, name)
        synchronized(item) {
            item.galleryLocalPath = target.absolutePath
            item.galleryFileName = name
        }
        save()
        try {
            FileInputStream(source).use { input -> target.outputStream().use { copy(input, it, cancelled) } }
        } catch (e: IOException) {
            target.delete()
            throw e
        }
        MediaScannerConnection.scanFile(context, arrayOf(target.absolutePath), null, MediaScanListener(0))
        return Uri.fromFile(target).toString()
    }

    private fun copy(input: InputStream, output: OutputStream, cancelled: () -> Boolean) {
        val buffer = ByteArray(64 * 1024)
        while (true) {
            if (cancelled()) throw ExportFailure("download_gallery_interrupted")
            val read = input.read(buffer)
            if (read < 0) break
            output.write(buffer, 0, read)
        }
        output.flush()
    }
}
