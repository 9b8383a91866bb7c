/*
 * Handles a tap from a section row, with i choosing how the argument is read. In mode 0 the
 * argument is a HomeButton, opened through QuickBrowseActivity.DEFAULT_SPEC with the row view's
 * context. In every other mode it is a Channel, and HomeChannelWire.target picks between starting
 * a radio activity and a TV activity.
 */
package app.home

import app.media.ChannelIntentAdapter
import app.radio.RadioIntentAdapter
import com.garvenix.orgs.data.model.Channel
import com.garvenix.orgs.data.model.HomeButton
import com.garvenix.orgs.data.model.HomeChannelWire
import com.garvenix.orgs.ui.home.QuickBrowseActivity

class HomeClickHandler( private val  i : Int,   private val holder: SectionRowHolder) : Function1<Any, Unit> {

     override operator  fun invoke(item : Any ) {
        when (i) {
            0 -> {
                val b = item as HomeButton
                val ctx = holder.itemView.context
                QuickBrowseActivity.DEFAULT_SPEC.openHomeButton(ctx, b)
            }
            else -> {
                val ch = item as Channel
                val k= HomeChannelWire.target(ch)
                if (k== "radio") {
                    val ctx = holder.itemView.context
                    val id = ch.id
                    // A channel with a blank ID starts nothing, and a target other than radio or
                    // tv is ignored.
                    if (!id.isBlank()) {
                        ctx.startActivity(RadioIntentAdapter.createRadioIntent(
                               ctx , id ,
                              ch.title, ch.image))
                    }
                } else if (k == "tv") {
                    val ctx = holder.itemView.context
                    val id = ch.id
                    if (!id.isBlank()) {
                        ctx.startActivity(ChannelIntentAdapter.createChannelIntent
                            ( ctx , id , ch.title , ch.image ))
                    }
                }
            }
        }
    }
}
