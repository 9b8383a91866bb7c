/*
 * Closes the RuleHttpClient session, then runs a TaskRunner built from the captured player state
 * with the constants 19 and false on the main thread, either directly or by posting it to
 * PlaybackPreparer.mainHandler.
 */
package app.playback

import android.os.Looper
import androidx.media3.exoplayer.ExoPlayer
import app.task.TaskRunner
import kotlin.jvm.internal.Ref

class ShutdownCallback(
    val session: RuleHttpClient,
    val playerRef: Ref.BooleanRef,
    val player: ExoPlayer,
    val stateRef: Ref.ObjectRef<Any>,
    val rulesRef: Ref.ObjectRef<Any>
) : (Throwable?) -> Unit {
    override fun invoke(error: Throwable?) {
        session.close()
        val task = TaskRunner(playerRef, player, stateRef, rulesRef, 19, false)
        // The follow-up work must run on the main thread
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run()
        } else {
            PlaybackPreparer.mainHandler.post(task)
        }
    }
}
