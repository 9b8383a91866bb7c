/*
 * Serializes up to 20 channels as cards into a JSON blob tagged with scope, provider and
 * timestamp, and stores it under a scope-specific key in the secondary session store.
 */
package app.home

import app.library.SessionStore
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.garvenix.orgs.data.model.Channel
import com.garvenix.orgs.data.model.HomeChannelWire

internal suspend fun writeHomeChannelsCache(scope: String, channels: List<Channel>) {
    val now = System.currentTimeMillis()
    val card = channels.take(20).map(HomeChannelWire::card)
    val blob = JsonObject().apply {
        addProperty("scope", scope)
        addProperty("provider", "dramalive.fg.v1")
        addProperty("at", now)
        add("cards", JsonArray().apply {
            card.forEach { channel ->
                add(JsonObject().apply {
                    addProperty("id", channel.id)
                    addProperty("type", channel.type)
                    addProperty("title", channel.title)
                    addProperty("image", channel.image)
                })
            }
        })
    }.toString()
    // Blobs over 65536 characters are skipped, leaving any earlier entry for this scope in place.
    if (blob.length <= 65536) {
        SessionStore
            .putAndCommit("discovery_v1_home_channels_" + scope, blob)
    }
}
