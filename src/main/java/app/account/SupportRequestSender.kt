/*
 * Sends a support request with the attached image bytes via RemoteRepository, then closes the
 * screen with a success toast or shows an error; the finally block always clears the sending flag
 * and busy state and re-enables the inputs and submit button.
 */
package app.account

import app.artwork.ViewUtils
import com.garvenix.orgs.R
import com.garvenix.orgs.data.remote.RemoteRepository
import com.garvenix.orgs.ui.account.SupportActivity
import kotlin.coroutines.cancellation.CancellationException

internal suspend fun SupportActivity.sendSupportRequest(
    supportType: String,
    platform: String,
    title: String,
    description: String
) {
    try {
        val ok = RemoteRepository.sendSupport(
            supportType, platform, title, description,
            attachment.imageBytes as ByteArray?
        )
        if (ok) {
            ViewUtils.showToast(this, getString(R.string.sub_success))
            finish()
        } else {
            showSendError()
        }
    } catch (e: CancellationException) {
        // Rethrown so cancellation propagates rather than showing a send error.
        throw e
    } catch (e: Exception) {
        showSendError()
    } finally {
        sending = false
        attachment.setBusy(false)
        b.titleInput.isEnabled = true
        b.descriptionInput.isEnabled = true
        b.contactInput.isEnabled = true
        b.submitButton.apply { isEnabled = true; alpha = 1f; setText(R.string.support_submit) }
    }
}
