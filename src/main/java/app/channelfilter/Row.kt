/*
 * A grid row: a channel, or an ad slot numbered by ad.
 */
package app.channelfilter

import com.garvenix.orgs.data.model.Channel

data class Row(val channel: Channel?, val radio: Boolean, val ad: Int)
