/*
 * The companies screen's retry action, handed to the snackbar when a page fails to load over rows
 * already shown: it loads the page again with the same ignoreCache flag. Kind 2 is the only kind
 * any caller builds.
 */
package app.ui.handlers

import com.garvenix.orgs.ui.company.CompaniesActivity

class ActivityAction(
    private val activity: CompaniesActivity,
    private val ignoreCache: Boolean,
    private val kind: Int,
) : () -> Unit {
    override fun invoke() {
        activity.loadPage(ignoreCache)
    }
}
