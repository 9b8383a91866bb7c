/*
 * Clicks of the companies list: kind 0 is the back button, which closes the screen; kind 1 the
 * retry button, which reloads the list from its first page.
 */
package company

import android.view.View
import com.garvenix.orgs.ui.company.CompaniesActivity

class CompaniesClickListener(private val activity: CompaniesActivity, private val kind: Int) : View.OnClickListener {
    override fun onClick(view: View) {
        when (kind) {
            0 -> activity.finish()
            else -> activity.loadPage(true)
        }
    }
}
