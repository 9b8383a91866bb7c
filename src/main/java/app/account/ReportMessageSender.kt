/*
 * Sends the typed reply for reportId. On success it clears the input, appends a local echo,
 * re-renders and reloads the thread through loadThread. A false or null result shows a snackbar,
 * and any other exception shows a toast. Cancellation is rethrown so the coroutine still stops.
 * The finally block always clears paused and re-enables the send button.
 */
package app.account

import app.ui2.showDefaultSnackbar
import app.artwork.showToast
import com.garvenix.orgs.R
import com.garvenix.orgs.data.model.ReportMessage
import com.garvenix.orgs.data.remote.RemoteRepository
import com.garvenix.orgs.ui.account.ReportThreadActivity
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope

suspend fun ReportThreadActivity.sendReportMessage(message: String) {
    try {
        val ok = RemoteRepository.replyToReport(reportId, message)

        if (ok == true) {
            binding.messageInput.text?.clear()
            // Id 0 marks this entry as a local echo, and the adapter hides the author label for id
            // 0.
            messageAdapter.addMessage(
                ReportMessage(
                    id = 0,
                    sender = "user",
                    body = message,
                    created = getString(R.string.just_now),
                ),
            )
            binding.messageList.post { renderThread() }
            loadThread()
            return
        }

        showDefaultSnackbar(binding.root, ReportThreadAction(this, 3))
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        showToast(this, getString(R.string.couldnt_send_try_again))
    } finally {
        paused = false
        binding.sendButton.alpha = 1f
        binding.sendButton.isEnabled = true
    }
}

/** sendReportMessage as the block the send button launches in the screen's scope (ReportClickListener). */
class ReportSubmitTask(private val activity: ReportThreadActivity, private val message: String) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) = activity.sendReportMessage(message)
}
