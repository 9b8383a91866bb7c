/*
 * Click listener that opens the public profile for userName when kind is 0, and otherwise passes
 * userName to SupportReport.openTelegram.
 */
package app.comments2

import android.content.Context
import android.view.View
import app.capture.SupportReport
import com.garvenix.orgs.ui.account.PublicProfileActivity

class ProfileClickListener(
    private val kind: Int,
    private val context: Context,
    private val userName: String
) : View.OnClickListener {

    override fun onClick(v: View?) {
        when (kind) {
            0 -> PublicProfileActivity.start(context, userName)
            else -> SupportReport.openTelegram(context, userName)
        }
    }
}
