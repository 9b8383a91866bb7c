/*
 * Finds the best way to open a finished download and launches it from the downloads fragment. The
 * gallery lookup and the local path run on the IO dispatcher; the local path is built from a JSON
 * of the item's title, page URL, language and type. Everything after that resumes on the caller's
 * dispatcher and touches the fragment, so that dispatcher must allow UI work. The saved gallery
 * entry comes first, then an HLS playlist in the in-app player, then a FileProvider URI offered
 * through the media chooser.
 */
package app.download2

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.content.FileProvider
import app.artwork.ViewUtils
import app.download.DownloadItem
import app.download.DownloadUtils
import app.playback.PlayerUtils
import com.garvenix.orgs.R
import com.garvenix.orgs.data.download.DownloadService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Opens a finished download: the saved media entry if one exists, otherwise the local file.
 * HLS downloads are handed to the player instead of an external app.
 */
suspend fun openFileCoroutine(
    context: Context,
    downloads: DownloadItem,
    fragment: DownloadsFragment
) {
    val (info, file) = withContext(Dispatchers.IO) {
        val gallery = DownloadUtils.findDownloadedMediaInGallery(context, downloads)
        val json = JSONObject()
        json.put("title", downloads.title)
        json.put("pageUrl", downloads.pageUrl)
        json.put("language", downloads.language)
        json.put("type", downloads.type)
        val path = DownloadUtils.getLocalVideoPath(context, json, downloads.title)
        Pair(gallery, path)
    }

    // The fragment may have lost its view or been detached while the IO work ran. requireContext()
    // throws once the fragment is detached, so both checks come before any UI call.
    if (fragment.binding == null) return
    if (!fragment.isAdded) return

    if (info != null) {
        DownloadDialogs.openMediaChooser(fragment.requireContext(), info.uri, info.name, info.mimeType)
        return
    }

    if (file == null) {
        ViewUtils.showToast(fragment.requireContext(), fragment.getString(R.string.download_path_unknown))
        return
    }

    val ctx = fragment.requireContext()
    if (!file.exists()) {
        ViewUtils.showToast(ctx, ctx.getString(R.string.download_not_found))
        return
    }

    // HLS downloads live in a "<title>.hls" folder and play in the app's own player
    if (file.name == "index.m3u8" && file.parentFile?.name?.endsWith(".hls", ignoreCase = false) == true) {
        val uri = file.toURI().toString()
        // For example, .../Movie.hls/index.m3u8 gives the title "Movie". The ".hls" match is
        // case-sensitive, so a ".HLS" folder falls through to the chooser path instead.
        val title = file.parentFile!!.name.removeSuffix(".hls")
        val intent = PlayerUtils.buildTrailerIntent(ctx, uri, title)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        ctx.startActivity(intent)
        return
    }

    // getUriForFile throws when the file lies outside the provider's configured paths. That case
    // is reported with the not-found toast and the function returns.
    val uri: Uri = try {
        FileProvider.getUriForFile(ctx, "com.garvenix.orgss.provider", file)
    } catch (e: Exception) {
        ViewUtils.showToast(ctx, ctx.getString(R.string.download_not_found))
        return
    }

    DownloadDialogs.openMediaChooser(ctx, uri, file.name, DownloadService.probeMimeType(file))
}
