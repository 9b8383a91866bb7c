/*
 * One callback type serves three channel directory roles, chosen by mode. It opens a tapped
 * channel, applies a newly picked source, or turns a category id into a display title. Modes 0 and
 * 1 return Unit, and the remaining mode returns the title string.
 */
package app.channelfilter

import app.media.ChannelIntentAdapter
import com.garvenix.orgs.data.model.Channel
import com.garvenix.orgs.data.model.ChannelCategory
import com.garvenix.orgs.data.model.ChannelDirectoryFilters
import com.garvenix.orgs.data.remote.RemoteRepository
import intents.RadioIntents

class FilterCallback(val fragment: ChannelDirectoryFragment, val mode: Int) :
    (Any?) -> Any? {
    override fun invoke(item: Any?): Any? {
        val fragment = fragment
        when (mode) {
            0 -> {
                val channel = item as Channel
                // Nothing happens once the fragment has no context.
                fragment.context?.let { context ->
                    if (fragment.radioMode) {
                        val id = channel.id
                        if (id.isBlank().not()) {
                            context.startActivity(RadioIntents.createIntent(context, id, channel.title, channel.image))
                        }
                    } else {
                        RemoteRepository.rememberChannelSelection(channel)
                        val id = channel.id
                        if (id.isBlank().not()) {
                            context.startActivity(
                                ChannelIntentAdapter.createChannelIntent(context, id, channel.title, channel.image)
                            )
                        }
                    }
                }
            }
            1 -> {
                val key = item as String
                // Re-picking the current source, or picking after the binding is gone, leaves
                // everything unchanged.
                if (fragment.binding == null || fragment.sourceKey == key) return Unit
                fragment.sourceKey = key
                val categories = fragment.getCategoryOptions()
                val filters = fragment.tvFilters
                // A category or country the new source doesn't offer falls back to "all" before
                // the reload, so the filters never point at a missing option.
                if (categories.none { (it as ChannelDirectoryFilters.Option).value == filters.category }) filters.category =
                    "all"
                val countries = ChannelDirectoryFilters.countries(fragment.getActiveFilters(), emptyList())
                if (countries.none { it.value == filters.country }) filters.country = "all"
                fragment.reloadChannels(false)
            }
            else -> {
                val id = item as String
                // The label of the first matching category across all groups wins. Otherwise the
                // raw id is used, unless it contains ':' or is "all", which give an empty title;
                // for example, "news" with no match yields "news".
                val remote = fragment.channelsByGroup.values.flatten()
                    .firstOrNull { (it as ChannelCategory).id == id } as ChannelCategory?
                val title = remote?.label
                    ?: id.takeIf { it.contains(':').not() && it != "all" }
                    ?: ""
                return title
            }
        }
        return Unit
    }
}
