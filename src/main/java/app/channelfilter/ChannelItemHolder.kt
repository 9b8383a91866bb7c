/*
 * Holds one radio row of the channel directory (layout item_channel_entry); ChannelAdapter binds
 * it. clear drops the logo load still in flight before the row is reused.
 */
package app.channelfilter

import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.garvenix.orgs.databinding.ChannelBinding

class ChannelItemHolder(val adapter: ChannelAdapter, val binding: ChannelBinding) : RecyclerView.ViewHolder(binding.root) {
    fun clear() {
        val logo = binding.logo
        Glide.with(logo.context.applicationContext).clear(logo)
        logo.setImageDrawable(null)
    }
}
