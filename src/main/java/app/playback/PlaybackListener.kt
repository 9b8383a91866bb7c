/*
 * Adapts the Player.Listener callback interface to PlaybackPreparer. Every callback has an empty body
 * except J and g, which both hand the captured playerRef, player, sourceRef, stateRef and
 * continuation to PlaybackPreparer. J asks releaseIfIdle to re-check that state, while g ends the
 * release with a failed PlayerOutcome, so either path sees the same shared references.
 */
package app.playback

import androidx.media3.common.AudioAttributes
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.Metadata
import androidx.media3.common.PlaybackException
import androidx.media3.common.PlaybackParameters
import androidx.media3.common.Player
import androidx.media3.common.Timeline
import androidx.media3.common.TrackSelectionParameters
import androidx.media3.common.Tracks
import androidx.media3.common.VideoSize
import androidx.media3.common.text.Cue
import androidx.media3.common.text.CueGroup
import androidx.media3.exoplayer.ExoPlayer
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CancellableContinuation

class PlaybackListener(
    val playerRef: Ref.BooleanRef,
    val player: ExoPlayer,
    val sourceRef: Ref.ObjectRef<Any>,
    val stateRef: Ref.ObjectRef<Any>,
    val continuation: CancellableContinuation<Unit>
) : Player.Listener {
    override fun onRenderedFirstFrame() {
    }

    override fun onTrackSelectionParametersChanged(value: TrackSelectionParameters) {
    }

    override fun onCues(list: List<Cue>) {
    }

    override fun onMediaMetadataChanged(value: MediaMetadata) {
    }

    override fun onDeviceVolumeChanged(value: Int, flag: Boolean) {
    }

    override fun onMetadata(value: Metadata) {
    }

    override fun onPlayWhenReadyChanged(flag: Boolean, value: Int) {
    }

    override fun onVolumeChanged(value: Float) {
    }

    /**
     * The state argument is not passed on: releaseIfIdle decides from the captured references
     * alone, so every call re-checks them.
     */
    override fun onPlaybackStateChanged(state: Int) {
        PlaybackPreparer.releaseIfIdle(playerRef, player, sourceRef, stateRef, continuation)
    }

    override fun onIsLoadingChanged(flag: Boolean) {
    }

    override fun onSurfaceSizeChanged(first: Int, second: Int) {
    }

    override fun onAvailableCommandsChanged(value: Player.Commands) {
    }

    override fun onEvents(player: Player, value: Player.Events) {
    }

    override fun onAudioAttributesChanged(value: AudioAttributes) {
    }

    override fun onIsPlayingChanged(flag: Boolean) {
    }

    override fun onRepeatModeChanged(value: Int) {
    }

    override fun onVideoSizeChanged(value: VideoSize) {
    }

    override fun onShuffleModeEnabledChanged(flag: Boolean) {
    }

    /**
     * The received error is wrapped in a PlayerOutcome with false as its first argument before
     * completeRelease is called.
     */
    override fun onPlayerError(error: PlaybackException) {
        PlaybackPreparer.completeRelease(
            playerRef,
            player,
            sourceRef,
            stateRef,
            continuation,
            PlayerOutcome(false, error)
        )
    }

    override fun onPlaybackSuppressionReasonChanged(value: Int) {
    }

    override fun onPlaybackParametersChanged(value: PlaybackParameters) {
    }

    override fun onTracksChanged(value: Tracks) {
    }

    override fun onSkipSilenceEnabledChanged(flag: Boolean) {
    }

    override fun onMediaItemTransition(item: MediaItem?, value: Int) {
    }

    override fun onPositionDiscontinuity(first: Player.PositionInfo, second: Player.PositionInfo, value: Int) {
    }

    override fun onCues(value: CueGroup) {
    }

    override fun onAudioSessionIdChanged(value: Int) {
    }

    override fun onPlayerErrorChanged(error: PlaybackException?) {
    }

    override fun onTimelineChanged(value: Timeline, index: Int) {
    }

    override fun onLoadingChanged(flag: Boolean) {
    }
}
