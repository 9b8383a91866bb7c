/*
 * Builds and tunes ExoPlayer pieces for streamed playback: HTTP data-source chains carrying
 * per-stream headers, renderer and load-control factories, track choice from quality labels, and
 * recovery from source errors. createPlayerFactory combines createRenderersFactory with
 * createLoadControl, and createMediaSource wraps the OkHttp factory built by buildMediaRequest.
 * selectTrackIndex relies on parseResolution to turn labels into pixel heights.
 * tryRecoverSourceError and tryRecoverPlayback share one PlayerState. The first records the URL,
 * retry count, time and diagnostics meta and sets paused. The second clears paused and reports
 * recovery only while the same URL is still current.
 */
package app.playback

import android.app.ActivityManager
import android.content.Context
import android.net.Uri
import androidx.media3.common.PlaybackException
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.HttpDataSource
import androidx.media3.datasource.okhttp.OkHttpDataSource
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.extractor.DefaultExtractorsFactory
import app.cast.CallbackAdapter
import app.data.DataSourceFactoryWrapper
import app.data.RequestHeaders
import app.diagnostics.AnalyticsArea
import app.diagnostics.AnalyticsEvent
import app.diagnostics.Diagnostics
import app.diagnostics.Severity
import app.download.ChannelCopier
import app.download.SwitchTask
import app.extractor.StreamSource
import app.headers.splitHeaders
import app.panel.NativeCatalogueCodec
import app.task3.CompositeAdapter
import app.task3.RoutedCallFactory
import com.google.gson.JsonObject
import com.garvenix.orgs.data.remote.DependencyFactory
import okhttp3.Call
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import java.net.URLDecoder
import java.util.Locale

val cache = lazy(DependencyFactory(8))

/**
 * "medium" caps video at 1280x720 and "low" at 854x480. Any other string, including "high" or an
 * empty one, lifts the cap through Int.MAX_VALUE. The new parameters are built from the current
 * ones, so other track-selection settings are kept.
 */
fun setMaxVideoResolution(player: ExoPlayer, quality: String) {
    val (maxW, maxH) = when (quality) {
        "medium" -> Pair(1280, 720)
        "low" -> Pair(854, 480)
        else -> Pair(Int.MAX_VALUE, Int.MAX_VALUE)
    }
    player.trackSelectionParameters = player.trackSelectionParameters
        .buildUpon()
        .setMaxVideoSize(maxW, maxH)
        .build()
}

/**
 * buildMediaRequest runs on every call and may configure the client or set client.extraHeaders as
 * a side effect. Its OkHttp factory becomes the network branch of a DefaultDataSource.Factory,
 * which serves local schemes itself. When client.sourceResolver is non-null, that base factory is
 * wrapped twice more; otherwise it is used as is.
 */
internal fun createMediaSource(
    context: Context,
    url: String,
    streamInfo: StreamSource?,
    extractorsFactory: DefaultExtractorsFactory = DefaultExtractorsFactory(),
    client: RuleHttpClient,
    drmCallback: LazyInitAction? = null,
    drmListener: CallbackAdapter? = null
): DefaultMediaSourceFactory {
    val requestX = buildMediaRequest(url, streamInfo, client)
    val baseFactory = DefaultDataSource.Factory(
        context.applicationContext,
        DataSource.Factory { requestX.createDataSource() }
    )
    baseFactory.setTransferListener(client.transferListener)

    val dnsSource = client.sourceResolver
    val upstreamFactory: DataSource.Factory = if (dnsSource != null) {
        val resolver = SwitchTask(baseFactory, 13, client)
        DataSourceFactoryWrapper(resolver, 3, RequestHeaders(dnsSource, 19, client))
    } else {
        baseFactory
    }

    val mediaSource = DefaultMediaSourceFactory(upstreamFactory, extractorsFactory)
    mediaSource.setLoadErrorHandlingPolicy(DeviceSession(drmCallback, drmListener))
    return mediaSource
}

fun inferMimeType(url: String): String? {
    val normalizedUrl = url.lowercase(Locale.US)
    val path = normalizedUrl.substringBefore('?')
    return when {
        ChannelCopier.isHlsUrl(normalizedUrl) -> "application/x-mpegURL"
        path.contains(".mpd") -> "application/dash+xml"
        path.endsWith(".mkv") -> "video/x-matroska"
        path.endsWith(".webm") -> "video/webm"
        path.endsWith(".mp4") || path.endsWith(".m4v") -> "video/mp4"
        else -> null
    }
}

/**
 * Decoder fallback starts enabled. "hw" turns it off, "sw" swaps in a CompositeAdapter codec
 * selector, and any other mode such as "hw+" keeps both defaults. The mode is also passed to the
 * constructor.
 */
internal fun createRenderersFactory(
    context: Context,
    decoderMode: String,
    sourceUrl: String?,
    referer: String?,
    skipDrm: Boolean
): FfmpegRenderersFactory {
    val factory = FfmpegRenderersFactory(context.applicationContext, referer, sourceUrl, decoderMode, skipDrm)
    factory.setEnableDecoderFallback(true)
    when (decoderMode) {
        "hw" -> {
            factory.setEnableDecoderFallback(false)
        }
        "sw" -> {
            factory.setMediaCodecSelector(CompositeAdapter(6))
        }
    }
    return factory
}

internal fun createPlayerFactory(
    context: Context,
    lowRam: Boolean = false,
    skipDrm: Boolean = false,
    sourceUrl: String? = null,
    referer: String? = null
): ExoPlayer.Builder {
    // Always "hw+", so fallback stays on with the default codec selector; lowRam only shapes the
    // load control.
    val renderers = createRenderersFactory(context, "hw+", sourceUrl, referer, skipDrm)
    val builder = ExoPlayer.Builder(context.applicationContext, renderers)
    builder.setLoadControl(createLoadControl(context, lowRam))
    return builder
}

/**
 * Returns an index into tracks, or 0 when the list is empty, so callers must check for that case.
 * The order is: exact label match ignoring case, then equal parsed height, then in "auto" mode the
 * first adaptive track without a height, then a choice by height.
 */
fun selectTrackIndex(
    want: String,
    selectionMode: String,
    tracks: List<StreamSource>
): Int {
    if (tracks.isEmpty()) {
        return 0
    }

    if (want.isNotBlank()) {
        val exact = tracks.indexOfFirst { it.quality.equals(want, ignoreCase = true) }
        if (exact >= 0) {
            return exact
        }

        // Labels in different formats still match by height, for example "720p" against a track
        // labelled "HD 720".
        val preferredHeight = parseResolution(want)
        if (preferredHeight != null) {
            val closest = tracks.indexOfFirst {
                parseResolution(it.quality) == preferredHeight
            }
            if (closest >= 0) {
                return closest
            }
        }
    }

    if (selectionMode == "auto") {
        // First track without a known height that is an adaptive stream (HLS or DASH)
        val autoIndex = tracks.indexOfFirst { stream ->
            val heightKnown = parseResolution(stream.quality) != null
            !heightKnown && (
                stream.mimeType.contains("mpegurl", ignoreCase = true) ||
                    stream.mimeType.contains("dash", ignoreCase = true) ||
                    ChannelCopier.isHlsUrl(stream.url)
                )
        }
        if (autoIndex >= 0) {
            return autoIndex
        }
    }

    // Tracks without a parsable height are dropped, but each pair keeps the track's original
    // index.
    val parsed = tracks.mapIndexedNotNull { index, stream ->
        val height = parseResolution(stream.quality) ?: return@mapIndexedNotNull null
        Pair(index, height)
    }
    // No label has a usable height, so the first track is the default.
    if (parsed.isEmpty()) {
        return 0
    }

    // For heights [1080, 720, 480], "high" picks index 0, "low" picks 480 (index 2), and any other
    // mode, "auto" included, targets 720 (index 1). For [1080] alone with "low", nothing is at or
    // below 480, so the lowest, 1080, is chosen. Ties go to the earlier index.
    return when (selectionMode) {
        "high" -> parsed.maxByOrNull { (_, h) -> h }!!.first
        else -> {
            // Highest track not above the target height, otherwise the lowest one
            val desiredHeight = if (selectionMode == "low") 480 else 720
            parsed.filter { (_, h) -> h <= desiredHeight }
                .maxByOrNull { (_, h) -> h }
                ?.first
                ?: parsed.minByOrNull { (_, h) -> h }!!.first
        }
    }
}

/**
 * "4k" and "2k" are checked first, so "4K HDR" gives 2160. Otherwise only the first run of digits
 * counts, and only within 100..4320: "720p" gives 720. "60fps 1080p" gives null, because 60 is out
 * of range and later numbers are never tried. Digit runs too long for an Int also give null.
 */
fun parseResolution(quality: String): Int? {
    if (quality.contains("4k", ignoreCase = true)) {
        return 2160
    }
    if (quality.contains("2k", ignoreCase = true)) {
        return 1440
    }

    val regex = Regex("\\d+")
    val value = regex.find(quality)
    if (value != null) {
        val res = value.value.toIntOrNull()
        if (res != null) {
            val intVal = res
            if (intVal in 100..4320) {
                return res
            }
        }
    }

    return null
}

/**
 * mediaId wins over the URI, so it is the identity that recovery compares. Returns "" when there
 * is no item or neither value is set.
 */
fun getCurrentUrl(player: ExoPlayer): String {
    val currentItem = player.currentMediaItem
    val mediaItem = currentItem ?: return ""
    if (mediaItem.mediaId.isNotEmpty()) {
        return mediaItem.mediaId
    }
    val localConfig = mediaItem.localConfiguration
    val uri = localConfig?.uri
    if (uri != null) {
        return uri.toString()
    }
    return ""
}

/**
 * Returns true only when a retry was actually started. At most two retries are allowed per URL
 * inside a window. For example, errors at 0 s and 10 s retry, and a third at 20 s returns false.
 * An error at 45 s, 30 s after the last retry, resets the budget and retries again. lastPosition
 * holds the time of the last retry.
 */
fun tryRecoverSourceError(player: ExoPlayer, error: PlaybackException, recovery: PlayerState): Boolean {
    // Only behind-live-window errors (1002) are retried here
    if (error.errorCode != 1002) {
        return false
    }

    val url = getCurrentUrl(player)
    if (url.isNotEmpty()) {
        val now = recovery.dispatcher() as Long
        // A new URL or a quiet period of 30 s starts a fresh retry budget
        if (url != recovery.currentUrl || now - recovery.lastPosition >= 30000L) {
            recovery.currentUrl = url
            recovery.retryCount = 0
            recovery.paused = false
        }
        val attempts = recovery.retryCount
        if (attempts < 2) {
            recovery.retryCount = attempts + 1
            recovery.lastPosition = now
            recovery.paused = true
            // The URI is logged even when getCurrentUrl returned the mediaId instead.
            val payload = player.currentMediaItem?.localConfiguration?.uri?.toString()
            val meta = Diagnostics.withStage("stream_open", payload ?: "")
            recovery.meta = meta
            Diagnostics.report(
                AnalyticsArea.PLAYBACK,
                AnalyticsEvent.PLAYBACK_NATIVE,
                Severity.WARNING,
                exception = error,
                context = meta
            )

            // playWhenReady is captured before prepare and restored afterwards. Any exception from
            // the player calls yields false, but the retry has already been counted.
            val playWhenReady = player.playWhenReady
            return runCatching {
                player.seekToDefaultPosition()
                player.prepare()
                player.playWhenReady = playWhenReady
                true
            }.getOrDefault(false)
        }
    }

    return false
}

/**
 * Example: a 256 MiB max heap with 64 MiB used gives a cap of 256/8 = 32 MiB, within 8..32 MiB.
 * Headroom is 192/4 = 48 MiB, clamped to 32 MiB. A system low-RAM device or the lowRam flag caps
 * bytes at 8 MiB, and the floor is 2 MiB. Only the lowRam flag selects the shorter durations.
 */
fun createLoadControl(context: Context, lowRam: Boolean): DefaultLoadControl {
    val activityManager = context.applicationContext.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
    val runtime = Runtime.getRuntime()
    val maxHeap = runtime.maxMemory()
    val isLowRamDeviceSafe = activityManager?.isLowRamDevice == true
    val usedMemory = runtime.totalMemory() - runtime.freeMemory()
    val availableHeap = maxHeap.coerceAtLeast(0L)
    // Used memory is clamped to the heap, so headroom never goes negative.
    val heapHeadroom = availableHeap - usedMemory.coerceIn(0L, availableHeap)

    val maxTargetBufferSize = if (lowRam || isLowRamDeviceSafe) {
        8 * 1024 * 1024
    } else {
        (availableHeap / 8).coerceIn(
            minimumValue = (8 * 1024 * 1024).toLong(),
            maximumValue = (32 * 1024 * 1024).toLong()
        ).toInt()
    }

    val targetBufferBytes = (heapHeadroom / 4).coerceIn(
        minimumValue = (2 * 1024 * 1024).toLong(),
        maximumValue = maxTargetBufferSize.toLong()
    ).toInt()

    val config = if (lowRam) {
        BufferConfig(8_000, 18_000, 3_000, targetBufferBytes)
    } else {
        BufferConfig(16_000, 60_000, 4_000, targetBufferBytes)
    }

    // 1000 ms is the buffer required before playback starts. Both it and rebufferMs stay below
    // minMs, as DefaultLoadControl requires.
    return DefaultLoadControl.Builder()
        .setBufferDurationsMs(
            config.minMs,
            config.maxMs,
            1000,
            config.rebufferMs
        )
        .setTargetBufferBytes(config.bytes)
        .build()
}

/**
 * Walks at most 8 levels of the cause chain, which also bounds cyclic chains. Returns the first
 * InvalidResponseCodeException's code, or 0 for null input, no match or a deeper chain.
 */
fun getHttpStatusCode(throwable: Throwable?): Int {
    var current: Throwable? = throwable
    repeat(8) {
        val error = current ?: return 0
        if (error is HttpDataSource.InvalidResponseCodeException) {
            return error.responseCode
        }
        current = error.cause
    }
    return 0
}

/**
 * An InvalidResponseCodeException with a 4xx or 5xx code settles the result. The result is true
 * only if a header named X-KC-Relay-Refresh, in any case, has a value that trims to "required",
 * ignoring case. Any other code lets the walk continue through the causes.
 */
fun isRelayRefreshRequired(throwable: Throwable?): Boolean {
    var current: Throwable? = throwable
    repeat(8) {
        val error = current ?: return false
        if (error is HttpDataSource.InvalidResponseCodeException) {
            val code = error.responseCode
            if (code in 400..599) {
                val headers = error.headerFields
                for (entry in headers) {
                    // Null header names are skipped.
                    val key = entry.key ?: continue
                    if (!key.equals("X-KC-Relay-Refresh", ignoreCase = true)) {
                        continue
                    }
                    val value = entry.value ?: continue
                    if (value.any { it != null && it.trim().equals("required", ignoreCase = true) }) {
                        return true
                    }
                }
                return false
            }
        }
        current = error.cause
    }
    return false
}

/**
 * Acts only while a retry from tryRecoverSourceError is pending and the same URL is still current.
 * Clearing paused makes each recovery report fire once, using the meta stored by the failing
 * attempt. retryCount is left alone, so the 30 s window still governs.
 */
fun tryRecoverPlayback(player: ExoPlayer, recovery: PlayerState) {
    val current = getCurrentUrl(player)
    val shouldResume = recovery.paused && current == recovery.currentUrl
    if (!shouldResume) {
        return
    }

    recovery.paused = false

    val url = recovery.meta
    Diagnostics.report(
        AnalyticsArea.PLAYBACK,
        AnalyticsEvent.PLAYBACK_RECOVERED,
        Severity.WARNING,
        context = url
    )
}

fun buildMediaRequest(
    url: String,
    streamInfo: StreamSource?,
    client: RuleHttpClient
): OkHttpDataSource.Factory {
    // A stream that prefers HTTPS configures a client not yet configured, which sends it down the
    // configured path below.
    if (streamInfo != null && streamInfo.preferHttps && !client.configured) {
        client.configure(url, streamInfo.deviceHttpsPorts, emptySet())
    }

    if (client.configured) {
        val headers = JsonObject()
        streamInfo?.headers?.forEach { (key, value) -> headers.addProperty(key, value) }
        val headerMap = NativeCatalogueCodec.toHeaderMap(headers, false)
        // A routed call factory is considered only for HTTPS-preferring streams. An unparsable or
        // missing referer leaves refererHost null and keeps the plain client.
        val networkClient: Call.Factory = if (streamInfo != null && streamInfo.preferHttps) {
            val parsedUrl = url.toHttpUrlOrNull()
            val refererHost = headerMap["referer"]?.toHttpUrlOrNull()?.host
            // Plain HTTPS .mp4 files on the CDN opened from the updown.cam player get a routed client
            val shouldAcceleratedStream = parsedUrl != null &&
                parsedUrl.isHttps &&
                parsedUrl.port == 443 &&
                parsedUrl.host.endsWith(".gamescdn.online") &&
                parsedUrl.username.isEmpty() &&
                parsedUrl.password.isEmpty() &&
                parsedUrl.encodedPath.endsWith(".mp4") &&
                refererHost != null &&
                (refererHost == "updown.cam" || refererHost.endsWith(".updown.cam"))
            if (shouldAcceleratedStream && parsedUrl != null) {
                RoutedCallFactory(client, parsedUrl, AcceleratedStreamFallback(parsedUrl), 3)
            } else {
                client
            }
        } else {
            client
        }

        val requestBuilder = OkHttpDataSource.Factory(networkClient)
        val prepared = splitHeaders(headerMap)
        // The extra headers are stored on the shared client under its lock. check throws
        // IllegalStateException if the client was closed or released in the meantime.
        synchronized(client.lock) {
            check(client.configured && !client.closed && !client.released)
            client.extraHeaders = prepared.extra
        }
        requestBuilder.setDefaultRequestProperties(prepared.ordinary)
        return requestBuilder
    }

    val headers = linkedMapOf(
        "User-Agent" to "Mozilla/5.0 (Linux; Android 10; K) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Mobile Safari/537.36",
    )

    // The first "referer" query parameter wins, even when it cannot be decoded
    val referer = url.substringAfter('?', "")
        .split('&')
        .firstOrNull { parameter ->
            val separator = parameter.indexOf('=')
            separator > 0 && parameter.substring(0, separator).equals("referer", ignoreCase = true)
        }
        ?.let { parameter ->
            val value = parameter.substringAfter('=')
            runCatching { URLDecoder.decode(value, "UTF-8") }
                .getOrNull()
        }

    if (referer != null) {
        headers["Referer"] = referer
        headers["Origin"] = runCatching {
            val uri = Uri.parse(referer)
            "${uri.scheme}://${uri.host}"
        }.getOrDefault(referer)
    }

    val normalizedUrl = url.lowercase(Locale.US)
    // URLs containing either of two fixed host names get that site's own Referer and Origin,
    // replacing any taken from the query.
    when {
        normalizedUrl.contains("uqload") -> {
            headers["Referer"] = "https://uqload.net/"
            headers["Origin"] = "https://uqload.net/"
        }

        normalizedUrl.contains("streamtape") -> {
            headers["Referer"] = "https://streamtape.com/"
            headers["Origin"] = "https://streamtape.com/"
        }
    }

    // Stream headers are applied last, so they win. Only six names are accepted, and each is
    // rewritten to its canonical casing. Blank values and values containing CR or LF are dropped.
    streamInfo?.headers?.forEach { (key, value) ->
        val normalizedKey = listOf(
            "User-Agent",
            "Referer",
            "Origin",
            "Accept",
            "Accept-Language",
            "Cookie"
        ).firstOrNull { it.equals(key, ignoreCase = true) }

        if (normalizedKey != null && value.isNotBlank() && !value.contains('\r') && !value.contains('\n')) {
            headers[normalizedKey] = value
        }
    }

    // User-Agent is removed from the default properties and passed through setUserAgent instead,
    // so it is sent only once.
    val request = OkHttpDataSource.Factory(client)
    request.setDefaultRequestProperties(
        headers.filterKeys { !it.equals("User-Agent", ignoreCase = true) }
    )
    request.setUserAgent(
        headers["User-Agent"]
            ?: "Mozilla/5.0 (Linux; Android 10; K) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Mobile Safari/537.36"
    )
    return request
}
