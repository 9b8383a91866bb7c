package audio

import androidx.media3.decoder.ffmpeg.b_2

/** Tells the listener that the audio track ran out of data. */
class UnderrunEvent(
    private val dispatcher: b_2.Dispatcher,
    private val bufferSize: Int,
    private val bufferSizeMs: Long,
    private val elapsedSinceLastFeedMs: Long,
    private val kind: Int,
) : Runnable {
    override fun run() {
        dispatcher.listener?.onAudioUnderrun(bufferSize, bufferSizeMs, elapsedSinceLastFeedMs)
    }
}
