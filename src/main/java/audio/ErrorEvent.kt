package audio

import androidx.media3.decoder.ffmpeg.b_2

/** Tells the listener of an audio sink error (kind 1) or an audio codec error (kind 0). */
class ErrorEvent(private val dispatcher: b_2.Dispatcher, private val error: Exception, private val kind: Int) : Runnable {
    override fun run() {
        val listener = dispatcher.listener ?: return
        if (kind == 1) listener.onAudioSinkError(error) else listener.onAudioCodecError(error)
    }
}
