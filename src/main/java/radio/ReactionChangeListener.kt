/*
 * The radio screen's callbacks as one function type, picked by kind: 0 is the swipe-to-refresh
 * reload, 1 runs when the poster image fails to load and puts the default art up, 3 hears the
 * radio session change and brings the play and reaction views up to date, and any other kind is
 * the screen's fallback reload after a failed load.
 */
package radio

import com.garvenix.orgs.ui.radio.RadioActivity

class ReactionChangeListener(private val activity: RadioActivity, private val kind: Int) : () -> Unit {
    override fun invoke() {
        when (kind) {
            0 -> activity.loadFromIntent(true)
            1 -> activity.showDefaultArt()
            3 -> if (!activity.isFinishing && !activity.isDestroyed) activity.updateReactionUi()
            else -> activity.loadFromIntent(false)
        }
    }
}
