package audio

import androidx.media3.decoder.ffmpeg.b_2

/** Tells the listener that skipping silence was turned on or off. */
class SkipSilenceEvent(private val dispatcher: b_2.Dispatcher, private val enabled: Boolean, private val kind: Int) : Runnable {
    override fun run() {
        dispatcher.listener?.onSkipSilenceEnabledChanged(enabled)
    }
}
