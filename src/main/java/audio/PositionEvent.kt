package audio

import androidx.media3.decoder.ffmpeg.b_2

/** Tells the listener that the audio position started advancing at the given system time. */
class PositionEvent(private val dispatcher: b_2.Dispatcher, private val playoutStartSystemTimeMs: Long, private val kind: Int) : Runnable {
    override fun run() {
        dispatcher.listener?.onAudioPositionAdvancing(playoutStartSystemTimeMs)
    }
}
