package app.voice

import android.media.MediaPlayer
import kotlinx.coroutines.CompletableDeferred

/**
 * The speech clip player's completion listener, chosen by kind. Kind 0: the clip played to its
 * end, so the segment's done signal completes with true.
 */
class EpisodeViewHolder(private val kind: Int, private val done: CompletableDeferred<Boolean>) :
    MediaPlayer.OnCompletionListener {

    override fun onCompletion(mp: MediaPlayer?) {
        when (kind) {
            0 -> done.complete(true)
        }
    }
}
