/*
 * The click callbacks that HomeAdapter2 hands to its rows (hero, section, slider, poster, actor,
 * ad, company, button and channel). Each opens the screen of the item it is given: a poster its
 * title, a slide its poster or link, an actor or company its page, a quick browse button its
 * route, a channel its player, and a section its full list (an actor section the actors list, an ad section its link). kind tells
 * which row the instance was made for.
 */
package app.home

import android.content.Intent
import app.artwork.ViewUtils
import app.jobs.ActivityLauncher
import app.media.ChannelIntentAdapter
import com.garvenix.orgs.data.Library
import com.garvenix.orgs.data.model.Actor
import com.garvenix.orgs.data.model.Channel
import com.garvenix.orgs.data.model.Company
import com.garvenix.orgs.data.model.HomeButton
import com.garvenix.orgs.data.model.HomeSection
import com.garvenix.orgs.data.model.Poster
import com.garvenix.orgs.data.model.Slide
import com.garvenix.orgs.ui.actor.ActorsActivity
import com.garvenix.orgs.ui.catalog.SectionActivity
import com.garvenix.orgs.ui.company.CompanyActivity
import com.garvenix.orgs.ui.home.QuickBrowseActivity
import com.garvenix.orgs.ui.library.CarryActivity

class ItemClickAction(val fragment: HomeFragment, val kind: Int) : (Any?) -> Unit {

    override fun invoke(item: Any?) {
        val context = fragment.context ?: return
        when (item) {
            is Poster -> ActivityLauncher.openPoster(context, item)
            is Slide -> {
                val poster = item.poster
                if (poster != null) ActivityLauncher.openPoster(context, poster)
                else if (item.url.isNotBlank()) ViewUtils.openUrl(context, item.url)
            }
            is Actor -> ActivityLauncher.openActor(context, item)
            // A carry entry opens at its episode, as CarryProgressAction's kind 0 does.
            is Library.Progress -> ActivityLauncher.openEpisode(context, item.id, item.ep, item.title, item.image)
            is Company -> context.startActivity(
                Intent(context, CompanyActivity::class.java)
                    .putExtra("company_id", item.id)
                    .putExtra("company_name", item.name)
            )
            is HomeButton -> QuickBrowseActivity.openHomeButton(context, item)
            is Channel -> context.startActivity(
                ChannelIntentAdapter.createChannelIntent(context, item.id, item.title, item.image)
            )
            is HomeSection -> if (item.isAd) {
                if (item.adUrl.isNotBlank()) ViewUtils.openUrl(context, item.adUrl)
            } else if (item.itemsType == "actor") {
                context.startActivity(Intent(context, ActorsActivity::class.java))
            } else if (item.itemsType == "carry") {
                context.startActivity(Intent(context, CarryActivity::class.java))
            } else {
                context.startActivity(
                    Intent(context, SectionActivity::class.java)
                        .putExtra("title", item.title)
                        .putExtra("kind", item.itemsType)
                        .putExtra("genre", item.moreGenre.ifBlank { "0" })
                        .putExtra("order", item.catalogOrder.ifBlank { "created" })
                )
            }
        }
    }
}
