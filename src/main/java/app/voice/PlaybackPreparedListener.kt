/*
 * Starts playback once the MediaPlayer has prepared, and instead completes done with false when
 * the session has changed, the session now holds a different player, or start() throws. On success
 * it reports "speaking" and hands the player and decoded waveform to session.sendAudioLevel.
 */
package app.voice

import android.media.MediaPlayer
import app.core.holder.TaggedHolder
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope

internal class PlaybackPreparedListener(
    private val session: VoiceRecognizer,
    private val sessionId: Int,
    scope: CoroutineScope,
    private val decodedAudio: TaggedHolder,
    private val done: CompletableDeferred<Boolean>,
) : MediaPlayer.OnPreparedListener {
    override fun onPrepared(player: MediaPlayer) {
        if (!session.isCurrentSession(sessionId) || session.player !== player || runCatching { player.start() }.isFailure) {
            done.complete(false);
            return;
        }

        VoiceRecognizer.sendStatus(session, "speaking");
        session.sendAudioLevel(sessionId, decodedAudio, player);
    }
}
