package app.tasks

import android.view.View
import app.home.SectionViewHolder
import com.garvenix.orgs.data.Library.Progress

/**
 * A task posted on a view so it runs once the view is laid out, chosen by kind. Kind 25: the
 * watch-progress bar (anchor) of a home "continue watching" card is sized to the watched share of
 * the card's width, e.g. half the width for an entry watched half way.
 */
class Schismatic(private val owner: Any, private val kind: Int, private val payload: Any?) : Runnable {

    override fun run() {
        when (kind) {
            25 -> {
                val holder = owner as SectionViewHolder
                val progress = payload as Progress
                val bar = holder.binding.anchor
                val track = bar.parent as? View ?: return
                val params = bar.layoutParams ?: return
                params.width = (track.width * progress.fraction).toInt()
                bar.layoutParams = params
            }
        }
    }
}
