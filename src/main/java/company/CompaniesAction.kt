/*
 * The companies list's reload actions, told apart by kind: 0 is the screen's fallback action run
 * when the connection returns, 1 the pull-to-refresh. Both reload the list from its first page.
 */
package company

import com.garvenix.orgs.ui.company.CompaniesActivity

class CompaniesAction(private val activity: CompaniesActivity, private val kind: Int) : () -> Unit {
    override fun invoke() {
        when (kind) {
            0, 1 -> activity.loadPage(true)
        }
    }
}
