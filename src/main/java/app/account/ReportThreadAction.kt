/*
 * The retry offered under a report thread's failure notice, by kind: 2 loads the thread again
 * after a failed load, 3 sends the typed reply again after a failed send (a tap on send).
 */
package app.account

import com.garvenix.orgs.ui.account.ReportThreadActivity

class ReportThreadAction(
    private val activity: ReportThreadActivity,
    private val kind: Int
) : () -> Unit {
    override fun invoke() {
        if (activity.isFinishing || activity.isDestroyed) return
        when (kind) {
            2 -> activity.loadThread()
            else -> activity.binding.sendButton.performClick()
        }
    }
}
