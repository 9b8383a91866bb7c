/*
 * Resolves a video URL into stream info on the IO dispatcher, then prepares the activity's player
 * with it back on the caller's context. The requestId captured at construction must still equal
 * the activity's loadRequestId, so a result that arrives after a newer load began is dropped. On
 * success it records a diagnostics operation and resets playback flags. It then builds data
 * sources that carry the resolved headers and a request tracker, and starts playback, merging a
 * separate audio stream when one is given.
 */
package app.playback

import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.source.MergingMediaSource
import androidx.media3.exoplayer.source.ProgressiveMediaSource
import androidx.media3.extractor.DefaultExtractorsFactory
import app.diagnostics.Diagnostics
import app.diagnostics.TrackedOperation
import app.media.StreamHeaders
import app.media.StreamResolver
import app.stream.StreamRequest
import com.garvenix.orgs.ui.player.PlayerActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class MediaLoadCoroutine(
    private val requestId: Int,
    private val activity: PlayerActivity,
    private val videoUrl: String
) {
    suspend fun run() {
        val info = withContext(Dispatchers.IO) { StreamResolver.resolve(videoUrl) }
        // Ignore results of outdated requests or after the screen is gone
        if (requestId == activity.loadRequestId && !activity.isStopped && !activity.isFinishing && !activity.isDestroyed) {
            if (info == null) {
                // A failed resolution is reported to the activity with no error object.
                activity.onStreamFailed(null)
            } else {
                val url = info.url
                val event = Diagnostics.withStage("prepare", url)
                // lateinit lets the lambda passed to the constructor refer to the operation being
                // built, and the reference is usable only after the assignment completes.
                lateinit var operation: TrackedOperation
                operation = TrackedOperation(Diagnostics.currentOwnerKey, Diagnostics::ownerEpoch) { operation }
                operation.begin(event)
                // The operation is stored even when there is no player, in which case nothing is
                // prepared.
                activity.prepareOperation = operation
                val player = activity.player
                if (player != null) {
                    activity.isStopped = false
                    activity.resetPlaybackState()
                    activity.isPreparing = true
                    activity.currentStreamUrl = url
                    val headers = StreamHeaders.build(info) + ("User-Agent" to info.userAgent)
                    val request = StreamRequest(url, "Normal", headers = headers)
                    // The previous data source is released before a new tracker and factory take
                    // its place.
                    activity.releaseDataSource()
                    val tracker = RequestTracker()
                    // The stream URL is tracked only while a cast session is active.
                    if (activity.castSession != null) {
                        tracker.track(activity.currentStreamUrl)
                    }
                    activity.requestTracker = tracker
                    // One factory serves both the video and the audio source, so both requests
                    // carry the same headers and tracker.
                    val dataSourceFactory = PlayerDataSources.create(url, request, tracker)
                    activity.mediaId = "youtube:" + activity.loadRequestId
                    val mediaItem = MediaItem.Builder()
                        .setUri(url)
                        .setMediaId(activity.mediaId)
                        .build()
                    var mediaSource: MediaSource =
                        ProgressiveMediaSource.Factory(dataSourceFactory, DefaultExtractorsFactory())
                            .createMediaSource(mediaItem)
                    // Play the extra stream alongside the main one, if there is one
                    val audioUrl = info.audioUrl
                    // An empty or whitespace-only audio URL means the main source plays alone.
                    if (!audioUrl.isBlank()) {
                        val audioSource =
                            ProgressiveMediaSource.Factory(dataSourceFactory, DefaultExtractorsFactory())
                                .createMediaSource(MediaItem.fromUri(audioUrl))
                        mediaSource = MergingMediaSource(mediaSource, audioSource)
                    }
                    activity.startupCompleted = false
                    activity.resumeApplied = false
                    activity.errorRetried = false
                    player.setMediaSource(mediaSource)
                    player.prepare()
                    // Speed is applied again for each new source, and playWhenReady starts
                    // playback as soon as the player is ready.
                    player.setPlaybackSpeed(activity.playbackSpeed)
                    player.playWhenReady = true
                    activity.startProgressUpdates()
                }
            }
        }
    }
}
