/*
 * Feeds a grid from rows diffed by AsyncListDiffer, placing native ad rows between channels. Each
 * row gets one of three holders: an ad slot, a radio-style list item or a channel card.
 * submitChannels builds the rows and passes on a callback that runs once the differ has committed
 * them, which callers use to restore scroll. Positions include ad rows, so getChannel returns null
 * at an ad position.
 */
package app.channelfilter

import android.app.Activity
import android.content.res.ColorStateList
import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.AsyncListDiffer
import androidx.recyclerview.widget.RecyclerView

import app.ads.AdManager
import app.artwork.isPlaceholderUrl
import app.artwork.loadChannelLogo
import app.artwork.setVisible
import app.diff.ListCallback

import com.garvenix.orgs.R
import com.garvenix.orgs.data.model.Channel
import appset.client.AdItemBinding
import com.garvenix.orgs.databinding.ChannelBinding
import com.garvenix.orgs.databinding.EpisodeItemBinding

class ChannelAdapter(
    val onChannelClick: (Channel) -> Any?,
    val classificationFormatter: (String?) -> Any?,
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    val differ = AsyncListDiffer<Row>(this, ListCallback(23))
    /**
     * Read once per submitChannels call, so every row of a list uses the same layout; a change
     * takes effect on the next submit.
     */
    var isRadio = false

    override fun getItemCount(): Int = differ.currentList.size

    override fun getItemViewType(position: Int): Int = when {
        // The ad check comes first, so an ad row uses the ad layout even when its radio flag is
        // set.
        differ.currentList.getOrNull(position)?.ad?.let { it > 0 } == true -> 1
        differ.currentList.getOrNull(position)?.radio == true -> 2
        else -> 0
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder) {
            is ChannelCardViewHolder -> getChannel(position)?.let { holder.bind(it) }
            is ChannelItemHolder -> getChannel(position)?.let { channel ->
                val binding = holder.binding
                val owner = holder.adapter
                binding.title.text = channel.title
                val parts = listOf(owner.classificationFormatter(channel.classification) as String?, channel.sublabel)
                    .filter { !it.isNullOrBlank() }
                binding.subtitle.text = parts.joinToString(" · ")
                binding.subtitle.setVisible(binding.subtitle.text.isNotBlank())
                // Cleared on every bind so the logo shows untinted whatever state the reused view
                // had.
                binding.logo.imageTintList = null
                if (channel.image.isPlaceholderUrl()) {
                    holder.clear()
                    binding.logo.setImageResource(R.drawable.ic_channel_placeholder)
                } else {
                    // The failure callback puts in the placeholder drawable.
                    binding.logo.loadChannelLogo(channel.image) {
                        binding.logo.setImageResource(R.drawable.ic_channel_placeholder)
                    }
                }
                val root = binding.root
                binding.indicator.imageTintList =
                    ColorStateList.valueOf(ContextCompat.getColor(root.context, R.color.boy))
                binding.content.contentDescription =
                    root.context.getString(R.string.channel_content_description, channel.title)
                binding.content.isFocusable = true
                binding.content.setOnClickListener { owner.onChannelClick(channel) }
            }
            is AdViewHolder -> {
                // Ads are shown only when the context is an Activity; otherwise the row stays
                // empty.
                val activity = holder.itemView.context as? Activity
                if (activity != null) {
                    val binding = holder.binding
                    AdManager.bindContainer(binding.root, binding.adContainer)
                    AdManager.showNative(activity, "tv_list_native", binding.adContainer)
                }
            }
        }
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int,
    ): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return when (viewType) {
            1 -> AdViewHolder(AdItemBinding.inflate(inflater, parent, false))
            2 -> {
                val b = ChannelBinding.inflate(inflater, parent, false)
                ChannelItemHolder(this, b)
            }

            else -> EpisodeItemBinding.inflate(inflater, parent, false).let { b ->
                ChannelCardViewHolder(
                    this,
                    b,
                )
            }
        }
    }

    /**
     * Card holders cancel their logo load and invalidate pending callbacks here, before the holder
     * is reused.
     */
    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        (holder as? ChannelCardViewHolder)?.clear()
        (holder as? ChannelItemHolder)?.clear()
    }

    /**
     * Null for ad rows and for positions out of range.
     */
    fun getChannel(position: Int): Channel? = differ.currentList.getOrNull(position)?.channel

    fun submitChannels(
        list: List<Channel>,
        onCommitted: () -> Unit,
    ) {
        val isRadio = this.isRadio
        // Checked once per list, so either all ad rows are inserted or none.
        val hasAds = AdManager.hasAds("tv_list_native")
        // An ad row goes in front of every eighth channel.
        val rows = buildList(10) {
            list.forEachIndexed { index, channel ->
                if (hasAds && index > 0 && index % 8 == 0) {
                    add(Row(channel = null, radio = isRadio, ad = index / 8))
                }
                add(Row(channel = channel, radio = isRadio, ad = 0))
            }
        }
        // onCommitted runs after the new rows become currentList, so lookups inside it see the new
        // positions.
        differ.submitList(rows) { onCommitted() }
    }
}
