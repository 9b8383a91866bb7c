package app.voice

import android.media.MediaPlayer
import kotlinx.coroutines.CompletableDeferred

/**
 * The speech clip player's error listener, chosen by kind. Kind 0: playback failed, so the
 * segment's done signal completes with false (speakJob then reports voice_audio_failed); the error
 * counts as handled.
 */
class RetryViewHolder(private val kind: Int, private val done: CompletableDeferred<Boolean>) :
    MediaPlayer.OnErrorListener {

    override fun onError(mp: MediaPlayer?, what: Int, extra: Int): Boolean {
        when (kind) {
            0 -> done.complete(false)
        }
        return true
    }
}
