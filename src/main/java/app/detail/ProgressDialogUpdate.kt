/*
 * Submits a content report from the detail screen's report dialog, then returns that dialog to an
 * interactive state. The network call runs on the IO dispatcher, and everything after withContext
 * runs back on the caller's context, where the views are touched. A single Boolean result picks
 * the toast text and decides whether the dialog closes.
 */
package app.detail

import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import app.activity.ActivityBase
import app.artwork.ViewUtils
import app.ui2.ActionSheetDialog
import app.ui2.SupportImageHolder
import com.google.android.gms.internal.ads.xc
import com.garvenix.orgs.R
import com.garvenix.orgs.data.remote.RemoteRepository
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Sends the report on the IO dispatcher, then restores the dialog controls,
// shows the result and closes the dialog when the report was sent.
internal suspend fun progressDialogUpdate(
    progress: Ref.BooleanRef,
    dialogBinding: xc,
    dialog: ActionSheetDialog,
    keywordsHolder: SupportImageHolder,
    focusControls: ArrayList<LinearLayout>,
    activity: ActivityBase,
    selectedReason: Ref.IntRef,
    movieId: String,
    season: String,
    episode: String,
    language: String,
    quality: String?,
    token: String,
    keywordsRef: Ref.ObjectRef<*>,
) {
    val sent =
        withContext(Dispatchers.IO) {
            // Any exception, including the one thrown by quality!! when quality is null, becomes
            // false through getOrDefault, so the controls below are always re-enabled.
            runCatching {
                val reasons = DetailUtils.reportReasons
                // Indices 0 to 4 pick their own reason; any other value, such as -1 or 7, sends
                // reasons[4].
                val index = selectedReason.element
                RemoteRepository.submitReport(
                    reason = if (index >= 0 && index < 5) reasons[index] else reasons[4],
                    movieId = movieId,
                    season = season,
                    episode = episode,
                    language = language,
                    quality = quality!!,
                    token = token,
                    keywords = keywordsRef.element as String?,
                    screenshotBytes = keywordsHolder.imageBytes as ByteArray?,
                )
            }.getOrDefault(false)
        }
    progress.element = false
    val submitButton = dialogBinding.K as TextView
    submitButton.isEnabled = true
    submitButton.setText(R.string.open_settings)
    dialog.setCancelable(true)
    dialog.setCanceledOnTouchOutside(true)
    keywordsHolder.setBusy(false)
    (dialogBinding.H as ImageView).isEnabled = true
    (dialogBinding.I as EditText).isEnabled = true
    focusControls.forEach { it.isEnabled = true }
    ViewUtils.showToast(
        activity,
        activity.getString(if (sent) R.string.report_sent else R.string.error),
    )
    // On failure the dialog stays open with its inputs enabled again.
    if (sent) {
        dialog.dismiss()
    }
}
