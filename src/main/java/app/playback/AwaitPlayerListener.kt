/*
 * Suspends until PlaybackPreparer.releaseIfIdle sets done, checking the player from a
 * PlaybackListener and from a Runnable that reruns every 100 ms on mainHandler. These and the
 * ShutdownCallback share state through Ref holders, and polling stops once done is set.
 */
package app.playback

import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.suspendCancellableCoroutine

class AwaitPlayerListener(
    private val player: ExoPlayer,
    private val scope: RuleHttpClient
) {
    suspend fun await() {
        suspendCancellableCoroutine<Unit> { cont ->
            val done = Ref.BooleanRef()
            val listener = Ref.ObjectRef<Any>()
            val poll = Ref.ObjectRef<Any>()
            // The poll holder is still empty here and is filled by the next statement.
            listener.element = PlaybackListener(done, player, listener, poll, cont)
            // Checks the player again and reschedules itself until done.
            poll.element = Runnable {
                PlaybackPreparer.releaseIfIdle(done, player, listener, poll, cont)
                if (!done.element) {
                    PlaybackPreparer.mainHandler.postDelayed(poll.element as Runnable, 100L)
                }
            }
            val playerListener = listener.element as Player.Listener
            player.addListener(playerListener)
            cont.invokeOnCancellation(ShutdownCallback(scope, done, player, listener, poll))
            player.prepare()
            // Checks once right away, so a state already reached is caught without waiting for the
            // first poll.
            PlaybackPreparer.releaseIfIdle(done, player, listener, poll, cont)
            if (!done.element) {
                val handler = PlaybackPreparer.mainHandler
                handler.postDelayed(poll.element as Runnable, 100L)
            }
        }
    }
}
