/*
 * Holds an ad row of the channel directory; ChannelAdapter shows the native ad in its container.
 */
package app.channelfilter

import androidx.recyclerview.widget.RecyclerView
import appset.client.AdItemBinding

class AdViewHolder(val binding: AdItemBinding) : RecyclerView.ViewHolder(binding.root)
