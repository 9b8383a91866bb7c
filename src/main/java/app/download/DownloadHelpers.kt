/*
 * The helpers DownloadUtils leans on for the downloads list and the network policy: telling a
 * full disk from other failures, a snapshot of the default network, a write of downloads.json
 * that reaches the disk before it counts, taking items out of the shared map only once their
 * removal is persisted, and the gallery export run on its own thread.
 */
package app.download

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import app.diagnostics.FailureReason
import app.diagnostics.TrackedOperation
import java.io.FileOutputStream
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap

object DownloadHelpers {
    // True when the error, or any error in its cause chain, says the disk is full.
    fun isNoSpaceError(error: Throwable): Boolean {
        var cause: Throwable? = error
        while (cause != null) {
            val message = cause.message
            if (message != null && (message.contains("ENOSPC") || message.contains("No space left", ignoreCase = true))) {
                return true
            }
            cause = cause.cause
        }
        return false
    }

    /**
     * The default network as DownloadUtils.canDownloadOnNetwork reads it. From API 23 the
     * transports come from the network's capabilities; below that only the legacy type is known,
     * and legacyDefaultWifi tells whether it is Wi-Fi.
     */
    fun networkState(context: Context): NetworkSnapshot {
        val connectivity = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            ?: return NetworkSnapshot(null, false, emptySet(), null)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val network = connectivity.activeNetwork ?: return NetworkSnapshot(null, false, emptySet(), null)
            val capabilities = connectivity.getNetworkCapabilities(network)
                ?: return NetworkSnapshot(network.toString(), false, emptySet(), null)
            val transports = HashSet<Int>()
            for (transport in intArrayOf(
                NetworkCapabilities.TRANSPORT_CELLULAR,
                NetworkCapabilities.TRANSPORT_WIFI,
                NetworkCapabilities.TRANSPORT_BLUETOOTH,
                NetworkCapabilities.TRANSPORT_ETHERNET,
                NetworkCapabilities.TRANSPORT_VPN,
            )) {
                if (capabilities.hasTransport(transport)) transports.add(transport)
            }
            return NetworkSnapshot(
                network.toString(),
                capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET),
                transports,
                null,
            )
        }
        @Suppress("DEPRECATION")
        val info = connectivity.activeNetworkInfo
        @Suppress("DEPRECATION")
        return NetworkSnapshot(
            info?.typeName,
            info?.isConnected == true,
            emptySet(),
            info?.let { it.type == ConnectivityManager.TYPE_WIFI },
        )
    }

    /**
     * Writes bytes to the stream open gives, syncs them to the disk and hands the stream to
     * finish. Any failure closes the stream and gives FAILED, so the caller keeps its old file.
     */
    fun writeDurably(
        bytes: ByteArray,
        open: () -> FileOutputStream,
        finish: (FileOutputStream) -> Unit,
    ): WriteResult {
        val stream = try {
            open()
        } catch (e: IOException) {
            return WriteResult.FAILED
        }
        return try {
            stream.write(bytes)
            stream.flush()
            stream.fd.sync()
            finish(stream)
            WriteResult.COMMITTED
        } catch (e: Exception) {
            runCatching { stream.close() }
            WriteResult.FAILED
        }
    }

    /**
     * Under lock, finds the items of map whose ids are in ids, asks persist to write the list
     * without them, and only when that succeeds removes them from map. Gives null, and leaves the
     * map as it was, when persist fails.
     */
    fun <T : Any> takeItems(
        lock: Any,
        map: ConcurrentHashMap<Int, T>,
        ids: Collection<Int>,
        persist: (Set<Int>) -> Boolean,
        idOf: (T) -> Int,
    ): List<T>? {
        synchronized(lock) {
            val excluded = ids.toSet()
            val taken = map.values.filter { idOf(it) in excluded }
            if (!persist(excluded)) return null
            for (item in taken) {
                map.remove(idOf(item), item)
            }
            return taken
        }
    }

    /**
     * Publishes a finished download to the gallery as DownloadService.publishDownload does, then
     * records the outcome on the item and saves the list. A failed export is reported through
     * operation; the download itself stays finished.
     */
    fun exportToGallery(context: Context, item: DownloadItem, operation: TrackedOperation) {
        val published = ExportPublisher.publish(context, item, { DownloadUtils.saveDownloads(context) }) { item.cancelled }
        if (published.isSuccess) {
            operation.finish()
        } else {
            operation.fail(FailureReason.EXPORT, IOException(published.error, published.cause), false)
        }
        synchronized(item) {
            item.exportUri = published.uri
            item.exportError = published.error
            item.exportStatus = if (published.isSuccess) "ready" else "unavailable"
        }
        DownloadUtils.saveDownloads(context)
    }
}
