/*
 * The company screen's reload actions, told apart by kind: 0 is the screen's fallback action run
 * when the connection returns, 1 the pull-to-refresh. Both load the company's detail again.
 */
package company

import com.garvenix.orgs.ui.company.CompanyActivity

class CompanyAction(private val activity: CompanyActivity, private val kind: Int) : () -> Unit {
    override fun invoke() {
        when (kind) {
            0, 1 -> activity.loadDetail()
        }
    }
}
