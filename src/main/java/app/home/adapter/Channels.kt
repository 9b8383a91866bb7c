/*
 * Home section item that carries a whole list of channels as one entry.
 */
package app.home.adapter

import com.garvenix.orgs.data.model.Channel

data class Channels(
    val items: List<Channel>
) : SearchItem()
