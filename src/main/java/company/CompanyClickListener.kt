/*
 * Clicks of the company screen: kind 0 is the back button, which closes the screen; 1 and 2 are
 * the movies and series tabs, which show that list.
 */
package company

import android.view.View
import com.garvenix.orgs.ui.company.CompanyActivity

class CompanyClickListener(private val activity: CompanyActivity, private val kind: Int) : View.OnClickListener {
    override fun onClick(view: View) {
        when (kind) {
            0 -> activity.finish()
            1 -> activity.selectTab(true)
            else -> activity.selectTab(false)
        }
    }
}
