/*
 * Keeps the download list and runs the small jobs around it: restoring and saving download records
 * to downloads.json, starting and cancelling downloads, removing them, exporting finished files to
 * the gallery, and sniffing file types. The records live in DownloadService.items and are keyed
 * by download id, and each download's notification id is that id plus 100, a rule that both
 * cancelStaleNotifications and removeDownloads rely on. loadDownloads fills the map once per
 * process, and every later change is written back through persistDownloads. The @Synchronized
 * methods all lock this object, so loading, saving and updateSpeed never run at the same time.
 */
package app.download

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.webkit.MimeTypeMap
import androidx.appcompat.app.AppCompatActivity as ActivityBase
import app.library.LocalizedStrings
import app.library.SessionStore
import app.diagnostics.Diagnostics
import app.diagnostics.DiagnosticEventFactory
import app.diagnostics.TrackedOperation
import com.garvenix.orgs.data.download.DownloadService
import com.garvenix.orgs.data.remote.ServerConfigManager
import kotlinx.coroutines.withTimeoutOrNull
import java.io.File
import java.io.FileOutputStream
import java.net.URI
import java.net.URLDecoder
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.CancellationException
import com.garvenix.orgs.R

object DownloadUtils {

    fun parseRefererUrl(url: String): Array<String?> {
        return try {
            val uri = URI(url)
            val query = uri.rawQuery
            // A query without the marker, or a URL with no query at all, is returned unchanged, so
            // the query is never rebuilt when there is nothing to take out.
            if (query == null || !query.contains("referer=")) return arrayOf(url, null)
            var referer: String? = null
            val kept = StringBuilder()
            for (part in query.split("&")) {
                if (part.startsWith("referer=")) {
                    // The 8 skipped characters are "referer=". If the parameter appears more than
                    // once, the last one wins.
                    referer = URLDecoder.decode(part.substring(8), "UTF-8")
                } else {
                    if (kept.isNotEmpty()) kept.append("&")
                    kept.append(part)
                }
            }
            val cleanQuery = kept.toString()
            // Uses the raw authority and raw path, so percent-escapes in the rest of the URL stay
            // encoded. If the referer was the only parameter, no "?" is added.
            val base = uri.scheme + "://" + uri.rawAuthority + uri.rawPath +
                if (cleanQuery.isEmpty()) "" else "?$cleanQuery"
            arrayOf(base, referer)
        } catch (e: Exception) {
            arrayOf(url, null)
        }
    }

    /**
     * Gives 64 lowercase hex characters, the same shape that loadDownloads requires of
     * choiceResourceDigest.
     */
    fun sha256Hex(value: String): String {
        val md = MessageDigest.getInstance("SHA-256")
        return md.digest(value.toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) }
    }

    /**
     * Returns the host of the active API URL. Gives an empty string when that URL has no host or
     * cannot be parsed.
     */
    fun currentHost(): String {
        return runCatching {
            val host = java.net.URI(ServerConfigManager.apiConfig.baseUrl()).host.orEmpty()
            host
        }.getOrDefault("")
    }

    private const val MIME_SNIFF_BYTES = 256

    /**
     * Sets FLAG_IMMUTABLE on API 23 and later. On older versions it returns 0, because the flag
     * does not exist there.
     */
    fun pendingIntentFlags(): Int {
        var flags = 0
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flags = flags or PendingIntent.FLAG_IMMUTABLE
        }
        return flags
    }

    /**
     * Turns an exception into a stable error code. A message is passed on only if the whole of it
     * is "download_" followed by 1 to 80 lowercase letters, digits or underscores. For example,
     * "download_http_403" is kept, while "Connection reset" becomes "download_source_unavailable".
     * A no-space error always maps to "download_no_space".
     */
    fun errorCode(e: Exception): String {
        if (DownloadHelpers.isNoSpaceError(e)) return "download_no_space"
        val message = e.message?.takeIf { it.matches(Regex("download_[a-z0-9_]{1,80}")) }
        return message ?: "download_source_unavailable"
    }

    /**
     * Cancels download notifications left over from this package whose download is gone or marked
     * failed. Notification ids are the download id plus 100, so notification 105 is checked
     * against download 5. Ids of 100 and below are skipped.
     */
    @JvmStatic
    fun cancelStaleNotifications(context: Context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
            ?: return
        runCatching {
            // activeNotifications needs API 23, which is why older versions return early. Errors
            // while going through the list are swallowed by runCatching.
            for (entry in manager.activeNotifications) {
                val notification = entry.notification
                // A notification counts as a download notification if it carries the extra flag
                // or, on API 26 and later, is posted on the "downloads" channel.
                val ownedByRuntime = notification.extras?.getBoolean("sd_owned_download") == true ||
                    (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
                        notification.channelId == "downloads")
                if (!ownedByRuntime ||
                    entry.packageName != context.packageName ||
                    entry.id <= 100
                ) {
                    continue
                }
                val live = DownloadService.items[entry.id - 100]
                if (live == null || live.failed) manager.cancel(entry.tag, entry.id)
            }
        }
    }

    /**
     * Reads the user's cap on parallel downloads. It is stored as a string, and only 0 to 4 is
     * accepted; a missing, non-numeric or out-of-range value gives 0, which updateSpeed treats as
     * "no override".
     */
    fun parallelLimit(): Int {
        val prefs = SessionStore.sp
        return prefs.getString("download_parallel_limit", "0")?.toIntOrNull()?.takeIf { it in 0..4 } ?: 0
    }

    /**
     * Maps a gallery failure reason to a localized message. The empty string has its own entry,
     * and any unknown reason falls back to the message in the else branch.
     */
    fun galleryErrorMessage(reason: String): String {
        return when (reason) {
            "download_gallery_bframes_unsupported" -> LocalizedStrings.getString(R.string.download_gallery_bframes_unsupported)
            "download_gallery_local_folder_required" -> LocalizedStrings.getString(R.string.download_gallery_local_folder_required)
            "" -> LocalizedStrings.getString(R.string.download_gallery_unknown)
            "download_gallery_folder_hidden" -> LocalizedStrings.getString(R.string.download_gallery_folder_hidden)
            "download_gallery_folder_invalid" -> LocalizedStrings.getString(R.string.download_gallery_folder_invalid)
            "download_gallery_permission_required" -> LocalizedStrings.getString(R.string.download_gallery_permission_required)
            "download_gallery_no_space" -> LocalizedStrings.getString(R.string.download_gallery_no_space)
            "download_gallery_scan_pending" -> LocalizedStrings.getString(R.string.download_gallery_scan_pending)
            else -> LocalizedStrings.getString(R.string.download_gallery_error)
        }
    }

    /**
     * Guesses a media type from the first bytes of a file, or returns null. ISO_8859_1 maps each
     * byte to exactly one character, so string offsets match byte offsets.
     */
    fun detectVideoMime(head: ByteArray, allowAac: Boolean): String? {
        if (head.size >= 8) {
            // MP4 box types sit at offset 4, right after the 4-byte box size.
            val box = String(head, 4, 4, Charsets.ISO_8859_1)
            if (box in listOf("ftyp", "styp", "moov", "moof", "mdat")) return "video/mp4"
            if (String(head, 0, 4, Charsets.ISO_8859_1) == "RIFF" && head.size >= 12 &&
                String(head, 8, 4, Charsets.ISO_8859_1) == "AVI "
            ) {
                return "video/x-msvideo"
            }
        }
        // MPEG transport-stream packets are 188 bytes long and each starts with the sync byte
        // 0x47, so offsets 0 and 188 must both hold it. That needs at least 189 bytes.
        if (
            head.size > 188 &&
            head[0].toInt() == 0x47 && head[188].toInt() == 0x47
        ) {
            return "video/mp2t"
        }
        // This is the EBML header shared by Matroska and WebM. The last two constants are
        // converted through toByte so they compare equal to the signed byte values.
        if (
            head.size >= 4 && head[0].toInt() == 0x1A && head[1].toInt() == 0x45 &&
            head[2].toInt() == 0xDF.toByte().toInt() && head[3].toInt() == 0xA3.toByte().toInt()
        ) {
            // WebM is told apart from Matroska by finding "webm" anywhere in the first 256 bytes.
            val probe = String(head, 0, minOf(head.size, MIME_SNIFF_BYTES), Charsets.ISO_8859_1)
            return if ("webm" in probe) "video/webm" else "video/x-matroska"
        }
        // An AAC ADTS sync word: 12 set bits, with the layer bits zero. The 0xF6 mask keeps the
        // sync nibble and the layer bits and ignores the other bits.
        if (
            allowAac && head.size >= 2 &&
            (head[0].toInt() and 0xFF) == 0xFF && (head[1].toInt() and 0xF6) == 0xF0
        ) {
            return "audio/aac"
        }
        return null
    }

    /** The gallery entry a finished download was exported to, or null when it has none or it is gone. */
    // ---- Called by download2's SaveToFolderCoroutine (load) and DownloadActionHandler (prepareResume) ----
    /** Where a finished download was saved, or null when its saved copy can't be found. */
    fun load(context: Context, item: DownloadItem): SavedMediaInfo? = findDownloadedMediaInGallery(context, item)

    /** Keeps an item reset for a retry before the service is started for it. */
    fun prepareResume(context: Context) = saveDownloads(context)

    fun findDownloadedMediaInGallery(context: Context, item: DownloadItem): SavedMediaInfo? {
        if (item.exportStatus != "ready" || item.exportUri.isBlank()) return null
        val uri = android.net.Uri.parse(item.exportUri)
        val name = runCatching {
            context.contentResolver.query(uri, arrayOf(android.provider.OpenableColumns.DISPLAY_NAME), null, null, null)
                ?.use { if (it.moveToFirst()) it.getString(0).orEmpty() else null }
        }.getOrNull() ?: return null
        val folder = if (item.destinationTree.isBlank()) android.net.Uri.EMPTY else android.net.Uri.parse(item.destinationTree)
        return SavedMediaInfo(uri, name.ifBlank { item.galleryFileName }, context.contentResolver.getType(uri).orEmpty(), item.galleryLocalPath, folder)
    }

    /**
     * The local file of the download that [info] (title, pageUrl, language and type) describes, or
     * null when no download holds one.
     */
    fun getLocalVideoPath(context: Context, info: org.json.JSONObject, title: String): File? =
        DownloadService.items.values.firstOrNull {
            it.title == title && it.pageUrl == info.optString("pageUrl") &&
                it.language == info.optString("language") && it.type == info.optString("type")
        }?.localPath?.takeIf { it.isNotBlank() }?.let { File(it) }

    fun probeMimeType(file: File): String {
        runCatching {
            file.inputStream().use { stream ->
                val buf = ByteArray(MIME_SNIFF_BYTES)
                // A single read may return fewer than 256 bytes, or -1 for an empty file. Every
                // check below is guarded by n, so a short read simply skips those checks.
                val n = stream.read(buf)
                if (n >= 8 && String(buf, 4, 4, Charsets.ISO_8859_1) in listOf("ftyp", "styp", "moov", "mdat")) {
                    return "video/mp4"
                }
                if (n > 188 &&
                    buf[0].toInt() == 0x47 && buf[188].toInt() == 0x47
                ) {
                    return "video/mp2t"
                }
                if (
                    n >= 4 && buf[0].toInt() == 0x1A && buf[1].toInt() == 0x45 &&
                    buf[2].toInt() == 0xDF.toByte().toInt() && buf[3].toInt() == 0xA3.toByte().toInt()
                ) {
                    return if ("webm" in String(buf, 0, n, Charsets.ISO_8859_1)) {
                        "video/webm"
                    } else {
                        "video/x-matroska"
                    }
                }
            }
        }
        // Only the name is passed in, so the extension comes from the file name and not from any
        // folder in the path.
        val ext = MimeTypeMap.getFileExtensionFromUrl(file.name)?.lowercase()
        if (ext != null) {
            MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext)?.let { return it }
        }
        return "video/*"
    }

    /**
     * Returns true when the Wi-Fi-only setting is off; that setting is on when it has never been
     * set. When it is on, the device must be connected.
     */
    fun canDownloadOnNetwork(service: DownloadService): Boolean {
        val prefs = SessionStore.sp
        if (!prefs.getBoolean("download_wifi_only", true)) return true
        val snapshot = DownloadHelpers.networkState(service)
        if (!snapshot.connected) return false
        // An explicit unmetered flag decides the case when it is known. When it is unknown, the
        // network must have Wi-Fi transport and no cellular transport, so a network using both is
        // refused.
        return snapshot.legacyDefaultWifi ?: (
            snapshot.transports.contains(android.net.NetworkCapabilities.TRANSPORT_WIFI) &&
                !snapshot.transports.contains(android.net.NetworkCapabilities.TRANSPORT_CELLULAR)
            )
    }

    /**
     * Builds the intent that startDownload later checks. The action must match the one
     * startDownload requires, or that call rejects the request.
     */
    fun buildStartIntent(
        activity: ActivityBase,
        kind: String?,
        title: String, episodeTitle: String, number: Int,
        quality: String, urls: List<String>,
        image: String, season: Int, sourceTitle: String,
    ): Intent {
        val intent = Intent(activity, DownloadService::class.java).apply {
            action = "com.garvenix.orgs.download.START"
            putExtra("kind", kind)
            putExtra("title", title)
            putExtra("episode", episodeTitle)
            putExtra("number", number)
            putExtra("quality", quality)
            putExtra("urls", urls.toTypedArray())
            putExtra("image", image)
            // mediaId is always sent as 0 from here.
            putExtra("mediaId", 0)
            putExtra("season", season)
            putExtra("sourceTitle", sourceTitle)
        }
        return intent
    }

    /**
     * The length of 2 to 512 includes the two quotes. A lone '"' therefore fails, and so does any
     * value containing CR or LF.
     */
    fun isQuotedValue(value: String): Boolean {
        return value.length in 2..512 && value.startsWith('"') && value.endsWith('"') && value.none { it == '\r' || it == '\n' }
    }

    /**
     * putExtra returns the same Intent, so the caller gets back the intent it passed in.
     */
    fun putWorkId(workId: String, intent: Intent): Intent = intent.putExtra("sd_download_work_id", workId)

    /**
     * Restores the download map from downloads.json once per process.
     */
    @Synchronized
    fun loadDownloads(ctx: android.content.Context) {
        // The flag is set before reading, so a read that fails or finds nothing is not tried
        // again.
        if (DownloadService.started) return
        DownloadService.started = true
        try {
            val jsonFile = java.io.File(ctx.filesDir, "downloads.json")
            val atomicFile = android.util.AtomicFile(jsonFile)
            val backupFile = java.io.File(jsonFile.path + ".bak")
            // AtomicFile can recover from the ".bak" backup, so having only a backup is still
            // enough to read.
            if (!jsonFile.exists() && !backupFile.exists()) return
            val data = atomicFile.readFully().toString(Charsets.UTF_8)
            val jsonArray = org.json.JSONArray(data)

            for (i in 0 until jsonArray.length()) {
                val obj = jsonArray.optJSONObject(i) ?: continue
                
                val item = DownloadItem().apply {
                    id = obj.optInt("id")
                    kind = obj.optString("kind", "movie")
                    mediaId = obj.optInt("mediaId", 0)
                    workId = obj.optString("workId", "")
                    title = obj.optString("title", "")
                    episode = obj.optString("subtitle", "")
                    image = obj.optString("poster", "")
                    sourceUrl = obj.optString("sourceUrl", "")
                    sourceTitle = obj.optString("sourceTitle", "")
                    quality = obj.optString("quality", "")
                    season = obj.optInt("season", -1)
                    number = obj.optInt("episode", -1)
                    totalBytes = obj.optLong("total", 0L)
                    downloadedBytes = obj.optLong("done", 0L)
                    // A record with no status is loaded as 3.
                    stateCode = obj.optInt("status", 3)
                    localPath = obj.optString("file", "")
                    error = obj.optString("error", "")
                    isHls = obj.optBoolean("isHls", false)
                    segmentsDone = obj.optInt("segDone", 0)
                    segmentsTotal = obj.optInt("segTotal", 0)
                    identity = obj.optString("sourceIdentity", "")
                    validator = obj.optString("entityValidator", "")
                    segmentBytes = obj.optLong("storedBytes", 0L)
                    // The delivery falls back to "hls" for older HLS records, and a "hls" delivery
                    // in turn forces isHls. This keeps the two fields in agreement.
                    delivery = obj.optString("choiceDelivery", if (isHls) "hls" else "")
                    if (delivery == "hls") isHls = true
                    audio = obj.optString("audioVariant", MediaParser.inferAudio(quality))
                    location = obj.optString("resourceLocation", "")
                    resumeNotice = obj.optString("resumeNotice", "")
                    urlDigest = obj.optString("choiceUrlDigest", "")
                    // A digest that is not 64 lowercase hex characters, the shape sha256Hex
                    // produces, is cleared.
                    resourceDigest = obj.optString("choiceResourceDigest", "").takeIf { 
                        it.matches(Regex("[a-f0-9]{64}")) 
                    } ?: ""
                    published = obj.optBoolean("mediaComplete", false)
                    exportUri = obj.optString("galleryUri", "")
                    exportStatus = obj.optString("galleryState", "")
                    exportError = obj.optString("galleryError", "")
                    galleryFileName = obj.optString("galleryFileName", "")
                    galleryLocalPath = obj.optString("galleryLocalPath", "")
                    destinationTree = obj.optString("destinationTreeUri", "")
                    galleryDocumentUri = obj.optString("galleryDocumentUri", "")
                    // A finished item that was saved while an export was pending is marked
                    // interrupted. Otherwise publishToGallery, which refuses pending items, could
                    // never run for it again.
                    if (stateCode == 2 && exportStatus == "pending") {
                        exportStatus = "unavailable"
                        exportError = "download_gallery_interrupted"
                    }
                    serverIndex = obj.optInt("candIdx", 0)
                    pauseRequested = obj.optBoolean("userPaused", false)
                    contentType = ""
                    val urlsArr = obj.optJSONArray("urls")
                    if (urlsArr != null) {
                        val list = mutableListOf<String>()
                        for (j in 0 until urlsArr.length()) {
                            list.add(urlsArr.optString(j))
                        }
                        urls = list
                    }
                    // Older records that have only a urls list take their first URL as the source.
                    if (sourceUrl.isEmpty() && urls.isNotEmpty()) sourceUrl = urls[0]
                }

                // Finished items need a stored copy; others need a source to resume from
                val valid = if (item.stateCode == 2) {
                    item.localPath.isNotBlank() ||
                        item.exportUri.isNotBlank() ||
                        item.galleryDocumentUri.isNotBlank()
                } else item.sourceUrl.isNotEmpty()
                
                if (valid) {
                    // Status 0 is never kept; persistDownloads also writes 0 as 1. A loaded 1 then
                    // becomes 4 unless the user paused it or it recorded an error, so a stored 0
                    // with no pause and no error ends as 4.
                    if (item.stateCode == 0) {
                        item.stateCode = 1
                    }
                    if (item.stateCode == 1 &&
                        !item.pauseRequested &&
                        item.error.isEmpty()
                    ) {
                        item.stateCode = 4
                    }
                    DownloadService.items[item.id] = item
                    // Keeps new ids above every loaded id. For example, with loaded ids 3 and 7
                    // the generator is at least 8. Records that are dropped do not move it.
                    DownloadService.idGenerator.set(maxOf(DownloadService.idGenerator.get(), item.id + 1))
                }
            }
        } catch (e: Exception) {
            // Ignore read and parse errors
        }
    }

    /**
     * Writes every record that is not failed, without the durable flush.
     */
    @Synchronized
    fun saveDownloads(context: Context) {
        persistDownloads(context, emptySet(), false)
    }

    /**
     * Writes to downloads.json every record that is not failed and whose id is not in blocked.
     * Returns false on any error, or when neither the context nor a running service supplies a
     * files directory.
     */
    @Synchronized
    fun persistDownloads(context: Context?, blocked: Set<Int>, flush: Boolean): Boolean {
        return try {
            val jsonArray = org.json.JSONArray()
            for (item in DownloadService.items.values) {
                // Leaving out the blocked ids lets removeDownloads commit the removal to disk
                // before the entries are dropped from memory.
                if (item.failed || item.id in blocked) continue
                val obj = org.json.JSONObject().apply {
                    put("id", item.id)
                    put("kind", item.kind)
                    put("mediaId", item.mediaId)
                    put("workId", item.workId)
                    put("title", item.title)
                    put("subtitle", item.episode)
                    put("poster", item.image)
                    put("sourceUrl", item.sourceUrl)
                    put("sourceTitle", item.sourceTitle)
                    put("quality", item.quality)
                    put("season", item.season)
                    put("episode", item.number)
                    put("total", item.totalBytes)
                    put("done", item.downloadedBytes)
                    // Status 0 is written as 1, matching the way loadDownloads treats it.
                    put("status", if (item.stateCode == 0) 1 else item.stateCode)
                    put("file", item.localPath)
                    put("error", item.error)
                    put("isHls", item.isHls)
                    put("segDone", item.segmentsDone)
                    put("segTotal", item.segmentsTotal)
                    put("sourceIdentity", item.identity)
                    put("entityValidator", item.validator)
                    put("storedBytes", item.segmentBytes)
                    put("choiceDelivery", item.delivery)
                    put("audioVariant", item.audio)
                    put("resourceLocation", item.location)
                    put("resumeNotice", item.resumeNotice)
                    put("choiceUrlDigest", item.urlDigest)
                    put("choiceResourceDigest", item.resourceDigest)
                    put("mediaComplete", item.published)
                    put("galleryUri", item.exportUri)
                    put("galleryState", item.exportStatus)
                    put("galleryError", item.exportError)
                    put("galleryFileName", item.galleryFileName)
                    put("galleryLocalPath", item.galleryLocalPath)
                    put("destinationTreeUri", item.destinationTree)
                    put("galleryDocumentUri", item.galleryDocumentUri)
                    put("candIdx", item.serverIndex)
                    put("userPaused", item.pauseRequested)
                    put("urls", org.json.JSONArray(item.urls))
                }
                jsonArray.put(obj)
            }

            // Returns false before anything is written if no files directory is available.
            val file = java.io.File(context?.filesDir ?: DownloadService.instance?.filesDir ?: return false, "downloads.json")
            val atomicFile = android.util.AtomicFile(file)
            val bytes = jsonArray.toString().toByteArray(Charsets.UTF_8)
            // A flushed write counts as success only when writeDurably reports COMMITTED.
            if (flush) {
                return DownloadHelpers.writeDurably(
                    bytes,
                    { atomicFile.startWrite() },
                    { stream: FileOutputStream -> atomicFile.finishWrite(stream) },
                ) == WriteResult.COMMITTED
            }
            // On failure, failWrite throws away the partial new file, and the outer catch then
            // turns the error into false.
            val stream = atomicFile.startWrite()
            try {
                stream.write(bytes)
                atomicFile.finishWrite(stream)
                true
            } catch (error: Exception) {
                atomicFile.failWrite(stream)
                throw error
            }
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Removes the given downloads. The removal is persisted first, then active transfers are
     * stopped, notifications cancelled and leftover files deleted.
     */
    fun removeDownloads(ctx: android.content.Context, ids: Collection<Int>): Boolean {
        // Makes sure the map has been loaded from disk before ids are looked up.
        loadDownloads(ctx)
        // The persist callback writes the list without the excluded ids and with a durable flush.
        // A null result means the removal was not taken, and false is returned.
        val items = DownloadHelpers.takeItems(
            this,
            DownloadService.items,
            ids,
            { excluded: Set<Int> -> persistDownloads(ctx, excluded, true) },
            { item: DownloadItem -> item.id },
        ) ?: return false
        for (item in items) {
            // Entering the item's monitor with an empty block waits for any thread that is
            // currently inside synchronized(item).
            synchronized(item) { }
            val service = DownloadService.itemOwners[item.id]
            service?.stopDownload(item.id)
            runCatching {
                val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
                nm?.cancel(item.id + 100)
            }
            // Files are deleted only when no service is running this id, the id is no longer in
            // the map, and a path was recorded.
            if (service == null &&
                DownloadService.items[item.id] == null &&
                item.localPath.isNotEmpty()
            ) {
                runCatching {
                    val outputFile = java.io.File(item.localPath)
                    // HLS downloads live in their own "<name>.hls" folder
                    if (outputFile.name == "index.m3u8" &&
                        outputFile.parentFile?.name?.endsWith(".hls") == true
                    ) {
                        // Only plain files are deleted. The folder delete then succeeds only if
                        // nothing else, such as a subfolder, is left in it.
                        outputFile.parentFile?.listFiles()
                            ?.filter { it.isFile }
                            ?.forEach { it.delete() }
                        outputFile.parentFile?.delete()
                    } else {
                        (if (outputFile.exists()) outputFile else null)?.delete()
                        // The ".previous.partial" sibling is removed too; deleting a file that
                        // does not exist just returns false.
                        java.io.File(outputFile.path + ".previous.partial").delete()
                    }
                }
            }
        }
        // The service is told on its main thread so the list refreshes after the change. The
        // stale-notification sweep then catches anything cancel missed.
        DownloadService.instance?.let { service -> service.mainHandler.post { service.onDownloadsChanged(ctx) } }
        cancelStaleNotifications(ctx)
        return true
    }

    /**
     * Starts exporting a finished download to the gallery on a new thread. If a different
     * directory is passed, the earlier gallery location is dropped.
     */
    fun publishToGallery(ctx: Context, item: DownloadItem, directory: String?) {
        synchronized(item) {
            // Only finished items (status 2) can be exported, and only one export per item can be
            // pending at a time.
            if (item.stateCode != 2 ||
                item.exportStatus == "pending") {
                return
            }
            if (directory != null && directory != item.destinationTree) {
                item.destinationTree = directory
                item.exportUri = ""
                item.galleryDocumentUri = ""
                item.galleryFileName = ""
                item.galleryLocalPath = ""
            }
            item.exportStatus = "pending"
        }
        // Saves the pending state before the thread starts, so that loadDownloads can mark it
        // interrupted if the process ends mid-export.
        saveDownloads(ctx)
        val record = DiagnosticEventFactory.create(
            item.kind,
            if (item.workId.isBlank()) item.mediaId.toString() else item.workId,
            item.title,
            if (item.kind == "episode") item.episode else "",
            item.sourceTitle, "export_publish", item.sourceUrl,
        )
        // lateinit lets the cancel callback refer to the operation it is passed to.
        lateinit var operation: TrackedOperation
        operation = TrackedOperation(Diagnostics.currentOwnerKey, Diagnostics::ownerEpoch) { operation.cancel() }
        operation.begin(record)
        Thread({ DownloadHelpers.exportToGallery(ctx, item, operation) }, "sd-gallery-${item.id}").start()
    }

    /**
     * Measures throughput and resizes the download concurrency. It shares this object's lock with
     * loading and saving.
     */
    @Synchronized
    fun updateSpeed(bytes: Long) {
        val now = System.currentTimeMillis()
        // The first call only sets the start time and counts its bytes.
        if (DownloadService.lastProgressTime == 0L) { DownloadService.lastProgressTime = now; DownloadService.bytesCounter.addAndGet(bytes); return }
        val total = DownloadService.bytesCounter.addAndGet(bytes); val elapsed = now - DownloadService.lastProgressTime
        // The rate is recomputed at most once every 3 seconds, and bytes keep adding up in
        // between.
        if (elapsed < 3000L) return
        // Speed is in KiB/s. For example, 3,145,728 bytes over 3000 ms gives 1024 KiB/s, which
        // selects 3 concurrent downloads.
        val kBps = total * 1000.0 / elapsed / 1024.0; DownloadService.bytesCounter.set(0L); DownloadService.lastProgressTime = now
        val auto = when { kBps >= 1500.0 -> 6; kBps >= 250.0 -> 3; else -> 1 }
        val override = parallelLimit().takeIf { it > 0 }
        // A user limit from 1 to 4 replaces the automatic value of 1, 3 or 6.
        DownloadService.maxConcurrent = override ?: auto.coerceIn(1, 12)
        // The queue is rescheduled on the service's main thread so it picks up the new limit.
        DownloadService.instance?.let { s -> s.mainHandler?.post { DownloadService.rescheduleQueue() } }
    }

    /**
     * Hands a prepared download to the service and waits up to 30 s for its first result.
     */
    suspend fun startDownload(
        activity: ActivityBase, intent: Intent, prepared: TrackSegment,
    ): DownloadStartResult {
        if (intent.action != "com.garvenix.orgs.download.START") return DownloadStartResult("download_invalid_request", 0, false)
        val title = intent.getStringExtra("title")
        if (title == null || title.isBlank()) return DownloadStartResult("download_invalid_request", 0, false)
        val age = System.nanoTime() - prepared.url
        // The prepared check must be between 0 and 60 s old by the monotonic clock. A timestamp 61
        // s old, or one in the future, is rejected.
        if (age < 0 || age > 60_000_000_000L) return DownloadStartResult("download_check_expired", 0, false)
        // The random token is the only link between this call and the service, which finds the
        // holder through the intent extra.
        val token = UUID.randomUUID().toString(); val holder = PreparedHolder(prepared)
        DownloadService.pendingPrepared[token] = holder
        // The URL list is replaced with the prepared key's URL followed by each server's URL.
        val startIntent = Intent(intent).putExtra("sd_prepared_download", token)
            .putExtra("urls", (listOf(prepared.key) + prepared.parts).map { it.sourcePage }.toTypedArray())
        try {
            // startForegroundService is used on API 26 and later. If starting fails, the token is
            // removed at once and the call reports the service as unavailable.
            try { activity.applicationContext.let { c -> if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) c.startForegroundService(startIntent) else c.startService(startIntent) } }
            catch (e: Exception) { DownloadService.pendingPrepared.remove(token); return DownloadStartResult("download_service_unavailable", 0, false) }
            val result = withTimeoutOrNull(30_000L) { holder.awaitResult() }
            // On timeout, the download id the holder has so far is returned, which may still be 0.
            return result ?: DownloadStartResult("download_waiting_for_bytes", holder.itemId, false)
        } catch (e: CancellationException) {
            // If the caller is cancelled, the holder is marked done and any download already
            // created is torn down before the cancellation is rethrown.
            holder.done = true
            if (holder.itemId > 0) {
                // Marking the item failed keeps persistDownloads from saving it and lets
                // cancelStaleNotifications remove its notification.
                DownloadService.items[holder.itemId]?.let { item -> synchronized(item) { item.failed = true } }
                DownloadService.instance?.stopDownload(holder.itemId)
                val cancelIntent = Intent(activity.applicationContext, DownloadService::class.java)
                    .setAction("com.garvenix.orgs.download.CANCEL").putExtra("id", holder.itemId)
                try { activity.applicationContext.startService(cancelIntent) } catch (error: Exception) { }
            }
            throw e
        } finally {
            // The token is always removed from the pending map, whether the call succeeds, times
            // out or is cancelled.
            DownloadService.pendingPrepared.remove(token)
        }
    }

}
