/*
 * Dialog button handler, whichever button was pressed, that opens InternalUpdateActivity, bringing
 * an existing instance to the front rather than stacking a new one, and toasts on failure. When
 * finishOnClick is set it then finishes MainActivity, even if the launch failed.
 */
package app.jobs

import android.content.DialogInterface
import android.content.Intent
import app.artwork.ViewUtils
import com.garvenix.orgs.R
import com.garvenix.orgs.ui.MainActivity
import com.garvenix.orgs.ui.update.InternalUpdateActivity

class UpdateDialogClickListener(
    private val activity: MainActivity,
    private val finishOnClick: Boolean
) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        runCatching {
            activity.startActivity(
                Intent(activity, InternalUpdateActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
            )
        }.onFailure {
            ViewUtils.showToast(activity, activity.getString(R.string.str_error_something_went_wrong))
        }
        if (finishOnClick) activity.finish()
    }
}
