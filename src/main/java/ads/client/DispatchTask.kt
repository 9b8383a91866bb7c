/*
 * Small jobs posted to a main handler, a root view or the UI thread, chosen by kind over one
 * target. Kind 10 is the ad dialog's (PlayerDialog) countdown tick: the first tick sets the uptime
 * baseline; once the elapsed time (the player's position, else uptime since startTime) reaches the
 * skip delay the timer is finished; the skip button is redrawn, and the tick posts itself again
 * until then. A released dialog stops it. Kind 25 re-measures the mention suggestions list after
 * the text change that refreshed it. Kind 29 dismisses the bottom sheet that CancelAction hands
 * over when its job is cancelled.
 */
package ads.client

import android.os.SystemClock
import app.comments.PlayerDialog
import app.mention.MentionSuggestions
import com.google.android.material.bottomsheet.BottomSheetDialog

class DispatchTask(val kind: Int, val target: Any?) : Runnable {
    override fun run() {
        when (kind) {
            10 -> {
                val dialog = target as PlayerDialog
                if (dialog.released) return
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
            29 -> {
                val sheet = target as BottomSheetDialog
                if (sheet.isShowing) sheet.dismiss()
            }
        }
    }

    private companion object {
        const val TICK_MS = 250L
    }
}
