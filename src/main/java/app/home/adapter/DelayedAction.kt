/*
 * Deferred task for the search screen: id 0 hides the voice overlay, and any other id restarts
 * voice recognition unless the activity is finishing or destroyed.
 */
package app.home.adapter

import app.artwork.ViewUtils
import com.garvenix.orgs.ui.search.SearchActivity

class DelayedAction(
    val value: SearchActivity,
    val id: Int
) : Runnable {
    override fun run() {
        val activity = value
        when (id) {
            0 -> {
                ViewUtils.setVisible(activity.binding.voiceOverlay, false)
            }

            else -> {
                if (!activity.isFinishing && !activity.isDestroyed) {
                    activity.startVoiceRecognition()
                }
            }
        }
    }
}
