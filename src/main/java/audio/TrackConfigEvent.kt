package audio

import androidx.media3.decoder.ffmpeg.b_2

/** Tells the listener that an audio track was made (kind 1) or released (kind 0). */
class TrackConfigEvent(private val dispatcher: b_2.Dispatcher, private val config: TrackConfig, private val kind: Int) : Runnable {
    override fun run() {
        val listener = dispatcher.listener ?: return
        if (kind == 1) listener.onAudioTrackInitialized(config) else listener.onAudioTrackReleased(config)
    }
}
