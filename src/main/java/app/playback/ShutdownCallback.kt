/*
 * Closes the RuleHttpClient session, then runs a TaskRunner built from the captured player state
 * with the constants 19 and false on the main thread, either directly or by posting it to
 * PlaybackPreparer.mainHandler.
 */
package app.playback

import android.os.Looper
import app.task.TaskRunner

class ShutdownCallback(
    val session: RuleHttpClient,
    val playerRef: kotlin.jvm.internal.m_2,
    val player: M0.E_2,
    val stateRef: kotlin.jvm.internal.p_2,
    val rulesRef: kotlin.jvm.internal.p_2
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
