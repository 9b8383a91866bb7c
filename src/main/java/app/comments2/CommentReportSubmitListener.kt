/*
 * The submit button of a comment's options sheet: it reports the comment with the option chosen
 * in the sheet and the typed details. busy keeps a second tap from sending twice while the
 * request runs; the sheet closes once the report is taken, and stays open with a message when it
 * is not.
 */
package app.comments2

import android.view.View
import app.artwork.ViewUtils
import app.base.ActivityScope
import app.jobs.BaseActivity
import app.ui2.ActionSheetDialog
import com.garvenix.orgs.R
import com.garvenix.orgs.data.model.Comment
import com.garvenix.orgs.data.remote.RemoteRepository
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class CommentReportSubmitListener(
    private val busy: Ref.BooleanRef,
    private val actions: Array<String>,
    private val selectedIndex: Ref.IntRef,
    private val sheet: ActivityScope,
    private val scope: CoroutineScope,
    private val activity: BaseActivity,
    private val dialog: ActionSheetDialog,
    private val comment: Comment,
) : View.OnClickListener {
    override fun onClick(view: View?) {
        if (busy.element) return
        val reason = actions.getOrNull(selectedIndex.element) ?: return
        busy.element = true
        sheet.submitButton.isEnabled = false
        val details = sheet.detailsInput.text?.toString()?.trim().orEmpty()
        scope.launch {
            val sent = RemoteRepository.reportComment(comment.id, reason, details)
            busy.element = false
            sheet.submitButton.isEnabled = true
            if (sent) {
                ViewUtils.showToast(activity, activity.getString(R.string.report_sent))
                dialog.dismiss()
            } else {
                ViewUtils.showToast(activity, activity.getString(R.string.comment_report_failed))
            }
        }
    }
}
