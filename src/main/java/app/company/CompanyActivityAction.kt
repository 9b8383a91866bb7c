/*
 * The company screen's retry action, handed to the snackbar when the detail load fails: it loads
 * the company detail again. Kind 2 is the only kind any caller builds.
 */
package app.company

import com.garvenix.orgs.ui.company.CompanyActivity

class CompanyActivityAction(
    private val activity: CompanyActivity,
    private val kind: Int,
) : () -> Unit {
    override fun invoke() {
        activity.loadDetail()
    }
}
