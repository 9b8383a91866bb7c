package app.actions

import android.view.View
import app.channel.LiveChannelPresenter

/**
 * A click handler chosen by kind on a live channel's presenter. Kind 8: a reaction button of the
 * reactions sheet (SwitchTask kind 9); it hands its reaction type to the presenter's
 * onReactionClick.
 */
class ActionClickListener(
    private val presenter: LiveChannelPresenter,
    private val kind: Int,
    private val value: String
) : View.OnClickListener {

    override fun onClick(v: View) {
        when (kind) {
            8 -> presenter.onReactionClick(value)
        }
    }
}
