/*
 * Handles the report screen's buttons: channel 0 closes the screen, any other channel sends the
 * trimmed reason once.
 */
package app.account

import android.view.View
import com.garvenix.orgs.ui.account.ReportThreadActivity
import kotlinx.coroutines.launch

class ReportClickListener(val serverHost: ReportThreadActivity, val channelId: Int) : View.OnClickListener {
    override fun onClick(view: View) {
        when (channelId) {
            0 -> {
                serverHost.finish()
            }
            else -> {
                // Ignore taps while a report is already being sent.
                if (!serverHost.paused) {
                    val reason = serverHost.binding.messageInput.text?.toString()?.trim() ?: ""
                    // A blank reason does nothing, leaving the button enabled.
                    if (!reason.isBlank()) {
                        serverHost.paused = true
                        serverHost.binding.sendButton.alpha = 0.5f
                        serverHost.binding.sendButton.isEnabled = false
                        serverHost.scope.launch(block = ReportSubmitTask(serverHost, reason))
                    }
                }
            }
        }
    }
}
