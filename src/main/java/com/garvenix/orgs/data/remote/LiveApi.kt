/*
 * What the live channel screen asks of the API besides its requests: the session its requests run
 * under (a late result of an older session is dropped) and the name it shows for a stream.
 */
package com.garvenix.orgs.data.remote

import com.garvenix.orgs.data.model.ChannelSources
import com.garvenix.orgs.data.model.Source

object LiveApi {
    val session = Session

    object Session {
        /** The key of the API session now; blank when signed out. */
        fun token(): String = RemoteRepository.getSessionKey()
    }

    /** A stream's name: its title, else its provider, else its place in the list counted from 1. */
    fun sourceLabel(index: Int, source: Source): String? =
        source.title.ifBlank { ChannelSources.provider(source).ifBlank { (index + 1).toString() } }
}
