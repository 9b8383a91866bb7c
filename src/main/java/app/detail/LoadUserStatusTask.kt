/*
 * Refreshes the panel settings and, unless the activity is finishing, fills the credit text with
 * the status name. The text is visible only when the status is both available and has references.
 */
package app.detail

import app.artwork.ViewUtils
import app.companion.PanelSettings
import app.library.LocalizedStrings
import com.garvenix.orgs.R
import com.garvenix.orgs.ui.detail.DetailActivity

class LoadUserStatusTask(
    private val activity: DetailActivity
) {
    public suspend fun run() {
        val status = PanelSettings.refreshSettings()
        if (activity.isFinishing()) return
        activity.binding.creditText.setText(LocalizedStrings.getString(R.string.detail_remote_data_credit, status.name))
        ViewUtils.setVisible(activity.binding.creditText, status.available && status.references)
    }
}
