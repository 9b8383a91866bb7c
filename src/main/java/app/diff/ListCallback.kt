/*
 * Tells the channel directory's list differ (kind 23) which rows are the same: a channel row by
 * its channel id, an ad row by its ad number; contents are the same when the rows are equal.
 */
package app.diff

import androidx.recyclerview.widget.DiffUtil
import app.channelfilter.Row

class ListCallback(private val kind: Int) : DiffUtil.ItemCallback<Row>() {
    override fun areItemsTheSame(oldItem: Row, newItem: Row): Boolean =
        if (oldItem.channel == null || newItem.channel == null) oldItem.ad == newItem.ad && oldItem.channel == newItem.channel
        else oldItem.channel.id == newItem.channel.id

    override fun areContentsTheSame(oldItem: Row, newItem: Row): Boolean = oldItem == newItem
}
