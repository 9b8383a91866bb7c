/*
 * Retry and refresh actions of the radio screen, by kind: 5 loads the channel again after a
 * failed load, 6 fetches its details and comments again, and 2 (handed to the comments sheet)
 * refreshes them once the sheet has changed something.
 */
package radio

import com.garvenix.orgs.ui.radio.RadioActivity

class Action(private val activity: RadioActivity, private val kind: Int) : () -> Unit {
    override fun invoke() {
        if (activity.isFinishing || activity.isDestroyed) return
        when (kind) {
            5 -> activity.loadFromIntent(true)
            else -> activity.fetchChannelDetails()
        }
    }
}
