/*
 * Holds mutable metadata and progress for one download item. Progress fields are @Volatile so a
 * write on one thread is visible to readers on another, and the helper methods derive completion,
 * idleness, percent and size label from them.
 */
package app.download

import app.library.LocalizedStrings
import com.garvenix.orgs.R

class DownloadItem {

    var flags = 0
    var mediaType = "movie"
    var autoStart = 0
    var title = ""
    var sourceName: String get() = title; set(value) { title = value }
    var genre = ""
    var episodeInfo = ""
    var seasonInfo = ""
    var thumbnailUrl = ""
    var description = ""
    var rating = -1
    var year = -1
    var tabId = ""
    var sourcePath = ""
    var extras: Map<Any, Any> = emptyMap()
    var remoteId = ""

    @Volatile var totalBytes: Long = -1
    @JvmField
    @Volatile var downloadedBytes: Long = 0
    @Volatile var startedAt: Long = 0
    @Volatile var state = 4
    var checksum = ""
    var resumable = false
    @Volatile var retryCount = 0
    @Volatile var priority = 0

    /**
     * Set once in milliseconds when the item is constructed.
     */
    val createdAt = System.currentTimeMillis()

    // The saved file's path under the name the storage usage and the saved-media loader read it by.
    var errorMessage: String
        get() = localPath
        set(value) { localPath = value }
    var createdAt2 = ""
    @Volatile var lastUpdate: Long = 0
    var updatedAt = ""
    var localPath = ""
    var fileName = ""
    var mimeType = ""
    var encoding = ""
    var language = ""
    var pending = false
    @Volatile var status = ""
    var contentType = ""
    var referer = ""
    var cookies = ""
    var origin = ""
    var userAgent = ""
    var category = ""
    var tag = ""

    var payload: Any? = emptyList<Any>()
    val listeners = LinkedHashSet<Any>()
    var extraCache: Any? = emptyList<Any>()

    // stateCode and state are the one state of the item: 0 running, 1 paused, 2 done, 3 failed, 4 queued.
    var stateCode: Int
        get() = state
        set(value) { state = value }
    var paused = false
    @JvmField
    @Volatile var cancelled = false
    @Volatile var finished = false
    @Volatile var failed = false
    @Volatile var bytesPerSecond: Long = 0
    @Volatile var totalSize: Long = 0
    var elapsedTime: Long = 0
    var timestamp: Long = 0


    // The service's names for the item: id is autoStart, the rest is the resolve and transfer state.
    var id: Int
        get() = autoStart
        set(value) { autoStart = value }
    // The downloads list reads the service's kind, episode title, quality, poster, title and
    // export state under the first names: mediaType, sourcePath, genre, thumbnailUrl, sourceName, status.
    var kind: String
        get() = mediaType
        set(value) { mediaType = value }
    var episode: String
        get() = sourcePath
        set(value) { sourcePath = value }
    // The downloads screen's open-file step reads the source address and the kind under these names.
    var pageUrl: String
        get() = sourceUrl
        set(value) { sourceUrl = value }
    var type: String
        get() = mediaType
        set(value) { mediaType = value }
    // Left out of the storage usage's byte count (storageUsage) when no file stands for it: a cancelled download.
    val isExcluded: Boolean get() = cancelled
    var number = -1
    var season = -1
    var quality: String
        get() = genre
        set(value) { genre = value }
    var image: String
        get() = thumbnailUrl
        set(value) { thumbnailUrl = value }
    var mediaId = 0
    var workId = ""
    var sourceTitle = ""
    var destinationTree = ""
    var sourceUrl = ""
    var urls: List<String> = emptyList()
    var candidates: List<DownloadCandidate> = emptyList()
    var delivery = ""
    var audio = ""
    var urlDigest = ""
    var resourceDigest = ""
    @Volatile var mediaUrl = ""
    var headers: Map<String, String> = emptyMap()
    @Volatile var isHls = false
    var preparedKey = ""
    @Volatile var error = ""
    @Volatile var pauseRequested = false
    @Volatile var serverIndex = 0
    @JvmField
    @Volatile var segmentsDone = 0
    @JvmField
    @Volatile var segmentsTotal = 0
    @Volatile var segmentBytes: Long = 0
    @Volatile var published = false
    var exportStatus: String
        get() = status
        set(value) { status = value }
    var exportUri = ""
    var exportError = ""
    @Volatile var offline = false
    var speedWindowStart: Long = 0
    var speedBytes: Long = 0
    var lastNotifyTime: Long = 0
    var identity = ""
    var resumeNotice = ""
    var galleryFileName = ""
    var galleryLocalPath = ""
    var galleryDocumentUri = ""
    var location = ""
    var validator = ""
    val failedCandidates: MutableSet<String> = java.util.Collections.newSetFromMap(java.util.concurrent.ConcurrentHashMap())

    // Running or queued.
    fun isActive(): Boolean = stateCode == 0 || stateCode == 4

    // Failed (state 3); the downloads screen retries it instead of pausing or resuming.
    fun isFailed(): Boolean = stateCode == 3

    fun progressPercent(): Int = getProgressPercent()

    fun speedLabel(): String = ChannelCopier.formatBytes(bytesPerSecond) + "/s"

    fun isComplete(): Boolean {
        // Complete means state 2, or status "pending" together with the pending flag set.
        return state == 2 || (status == "pending" && pending)
    }

    fun isIdle(): Boolean {
        return state == 0 || state == 4
    }

    fun getProgressPercent(): Int {
        if (state == 2) return 100
        // A non-positive total yields 0, which avoids dividing by zero.
        if (totalBytes <= 0) return 0
        // For example, 250 of 1000 bytes gives 25, and coerceIn caps the result at 100 if
        // downloadedBytes exceeds totalBytes.
        return ((downloadedBytes * 100.0) / totalBytes).toInt().coerceIn(0, 100)
    }

    fun getSizeLabel(): String {
        // The label is shown only in state 0 with a positive totalSize, and it is built from
        // totalSize, not totalBytes.
        if (state != 0 || totalSize <= 0) return ""
        return ChannelCopier.formatBytes(totalSize) + LocalizedStrings.getString(R.string.download_size_suffix)
    }
}
