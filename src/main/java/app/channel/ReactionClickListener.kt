/*
 * A tap on the reaction bar's like row (kind 0) or dislike row (kind 1).
 */
package app.channel

import android.view.View

class ReactionClickListener(private val controller: ReactionBarController, private val kind: Int) : View.OnClickListener {
    override fun onClick(v: View) {
        controller.toggleReaction(dislike = kind == 1)
    }
}
