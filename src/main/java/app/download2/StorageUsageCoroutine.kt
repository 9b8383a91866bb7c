/*
 * Adds up the bytes used by all known downloads and returns that sum with the total size of the
 * external storage volume.
 */
package app.download2

import android.os.Environment
import android.os.StatFs
import com.garvenix.orgs.data.download.DownloadService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import java.io.File

suspend inline fun storageUsage(
    scope: CoroutineScope
): Pair<Long, Long> {
    var totalBytes = 0L

    for (entry in DownloadService.items.values) {
        // Checked once per entry and once per HLS segment, so cancelling the scope stops a long
        // scan quickly.
        scope.coroutineContext.ensureActive()

        try {
            // The path held in errorMessage is read as the saved file. For an index.m3u8 inside a
            // folder whose name contains ".hls", every plain file in that folder is counted
            // instead.
            val savePath = File(entry.errorMessage)
            val seasonFolder = savePath.parentFile

            if (savePath.name == "index.m3u8" && seasonFolder != null &&
                seasonFolder.name.contains(".hls", false)
            ) {
                for (child in seasonFolder.list().orEmpty()) {
                    scope.coroutineContext.ensureActive()
                    File(seasonFolder, child).takeIf { item -> item.isFile }?.length()?.let { totalBytes += it }
                }
            } else {
                // An existing file counts its length. Otherwise an excluded entry or a byte count
                // of zero or less adds 0, and any other entry adds downloadedBytes.
                totalBytes += when {
                    savePath.isFile -> savePath.length()
                    entry.isExcluded || entry.downloadedBytes <= 0L -> 0L
                    else -> entry.downloadedBytes
                }
            }
        } catch (error: SecurityException) {
            // A SecurityException skips only this entry, and the bytes already counted stay in the
            // total.
            Unit
        }
    }

    val free = try {
        StatFs(Environment.getExternalStorageDirectory().absolutePath).totalBytes
    } catch (error: Throwable) {
        // Any failure to read the volume reports 0 and does not fail the call.
        0L
    }

    return Pair(totalBytes, free)
}
