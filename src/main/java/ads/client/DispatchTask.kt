/*
 * Small jobs the ad dialog and the comment editor post on their main handler or root view, chosen
 * by kind. Kind 10 is the ad dialog's countdown tick: the first tick sets startTime; once the
 * elapsed time (the player's position, else uptime since startTime) reaches the skip delay the
 * timer is finished; the skip button is redrawn, and the tick posts itself again until then. A
 * released dialog stops it. Kind 25 re-measures the mention suggestions list after the text
 * change that refreshed it.
 */
package ads.client

import android.os.SystemClock
import app.comments.PlayerDialog
import app.mention.MentionSuggestions

class DispatchTask(val kind: Int, val target: Any?) : Runnable {
    override fun run() {
        when (kind) {
            10 -> {
                val dialog = target as PlayerDialog
                if (dialog.released) return
                // The first tick starts the countdown's uptime baseline.
                if (!dialog.started) {
                    dialog.started = true
                    dialog.startTime = SystemClock.uptimeMillis()
                }
                if (!dialog.timerFinished) {
                    val player = dialog.player
                    val elapsedMs = if (player != null) player.currentPosition else SystemClock.uptimeMillis() - dialog.startTime
                    if (elapsedMs >= dialog.durationMs) dialog.timerFinished = true
                }
                dialog.updateCountdown()
                if (!dialog.timerFinished) dialog.mainHandler.postDelayed(this, TICK_MS)
            }
            25 -> (target as MentionSuggestions).updateListHeight()
        }
    }

    private companion object {
        const val TICK_MS = 250L
    }
}
