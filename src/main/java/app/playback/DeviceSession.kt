/*
 * Load-error policy of a device stream's media source (PlaybackUtilsKt.createMediaSource): a 429
 * answer is not retried by the player; its Retry-After wait (in ms, 0 when the server gives none)
 * goes to [rateLimited] (CallbackAdapter kind 2, which holds the controller back until then).
 * [initialPosition] (LazyInitAction kind 0) is the position the controller starts the stream from;
 * other errors follow the default policy.
 */
package app.playback

import androidx.media3.common.C
import androidx.media3.datasource.HttpDataSource
import androidx.media3.exoplayer.upstream.DefaultLoadErrorHandlingPolicy
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy

class DeviceSession(
    private val initialPosition: (() -> Any?)?,
    private val rateLimited: ((Any?) -> Any?)?,
) : DefaultLoadErrorHandlingPolicy() {
    override fun getRetryDelayMsFor(loadErrorInfo: LoadErrorHandlingPolicy.LoadErrorInfo): Long {
        val error = loadErrorInfo.exception
        if (error is HttpDataSource.InvalidResponseCodeException && error.responseCode == 429) {
            val seconds = error.headerFields.entries.firstOrNull { it.key.equals("Retry-After", true) }?.value?.firstOrNull()?.trim()?.toLongOrNull()
            rateLimited?.invoke((seconds ?: 0L).coerceIn(0L, 3_600L) * 1_000L)
            return C.TIME_UNSET
        }
        return super.getRetryDelayMsFor(loadErrorInfo)
    }
}
