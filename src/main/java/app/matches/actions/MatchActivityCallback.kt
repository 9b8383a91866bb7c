/*
 * Dispatches one-argument callbacks from the match screen by kind, casting the argument to the
 * type each kind expects: an emoji string, a playing flag, or a count.
 */
package app.matches.actions

import com.garvenix.orgs.ui.matches.MatchActivity

class MatchActivityCallback(
    val activity: MatchActivity,
    val kind: Int,
) : (Any?) -> Any? {
    override fun invoke(p: Any?): Any? {
        when (kind) {
    0 -> {
        val emoji = p as String
        activity.engagement.sendReaction(emoji)
    return Unit
    }
    
    1 -> {
        val playing = p as Boolean
        activity.presentation.setPlaying(playing)
    return Unit
    }
    
    else -> {
        val count = p as Int
        val presentation = activity.presentation
        // The count is clamped to 0..15, so 20 becomes 15 and -3 becomes 0. The status text is redrawn only when
        // the stored value actually changes.
        val clamped = count.coerceIn(0, 15)
        if (presentation.pendingCount != clamped) {
            presentation.pendingCount = clamped
            presentation.updateStatusText()
        }
    return Unit
    }
}
    }
}
