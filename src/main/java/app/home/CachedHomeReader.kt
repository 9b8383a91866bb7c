/*
 * Reads two cached home payloads for a scope from SessionStore preferences: a saved layout
 * (manifest plus rows) and a list of channel posters. Each payload is checked for size caps, scope
 * and version or provider, and field limits. The two fail independently: a bad layout yields null
 * and bad channels yield an empty list, and neither throws.
 */
package app.home

import app.library.SessionStore
import app.util.ErrorUtils
import app.home.util.HomeUtils
import com.google.gson.JsonParser
import com.garvenix.orgs.data.model.HomeChannelWire
import com.garvenix.orgs.data.model.HomeSection
import com.garvenix.orgs.data.model.Channel
import org.json.JSONObject

internal fun readCachedHome(scope: String): Pair<SavedHomeLayout?, List<Channel>> {
    val savedLayout = try {
        run {
            val key = "discovery_v1_home_layout_" + scope
            val raw = SessionStore.sp.getString(key, null)
            // A missing value or one over 131072 characters counts as no cached layout.
            if (raw == null || raw.length > 131072) return@run null
            val json = JSONObject(raw)
            // A failed require throws IllegalArgumentException, which the catch below turns into a
            // null layout.
            require(json.get("version") == 1 && json.getString("scope") == scope)
            val manifestJson = json.getJSONObject("home_manifest")
            // Only the manifest object is wrapped again under "home_manifest" before it is parsed.
            // Its content_revision is passed alongside it.
            val rawManifest = JSONObject().put("home_manifest", manifestJson).toString()
            val revision = manifestJson.getString("content_revision")
            val manifest = ErrorUtils.parseHomeManifest(rawManifest, revision)
                ?: throw IllegalArgumentException("manifest")
            val rowsArray = json.getJSONArray("rows")
            // More than 180 rows rejects the whole layout.
            require(rowsArray.length() <= 180)
            val sections = (0 until rowsArray.length()).map { index ->
                val row = rowsArray.getJSONObject(index)
                HomeSection().apply {
                    // The get* calls throw on a missing or mistyped key, so any absent required
                    // field discards the layout. Only title_en and channel_mode are optional.
                    id = row.getInt("id")
                    blockId = row.getInt("block_id")
                    this.key = row.getString("key")
                    title = row.getString("title")
                    titleEn = row.optString("title_en")
                    viewType = row.getString("view_type")
                    posterSize = row.getString("poster_size")
                    itemsType = row.getString("items_type")
                    moreGenre = row.getString("more_genre")
                    showAll = row.getBoolean("show_all")
                    ranked = row.getBoolean("ranked")
                    icon = row.getString("icon")
                    countryCode = row.getString("country_code")
                    catalogOrder = row.getString("catalog_order")
                    // Any value other than "radio", including a missing one, becomes "tv".
                    channelMode = if (row.optString("channel_mode") == "radio") {
                        "radio"
                    } else {
                        "tv"
                    }
                    refreshIntervalSeconds = row.getInt("refresh_interval_seconds")
                    blockConfigRevision = row.getString("config_revision")
                    loadingItems = true
                }
            }
            // A single row with one oversized field rejects the whole layout, not just that row.
            require(sections.all {
                it.key.length <= 120 && it.title.length <= 512 && it.titleEn.length <= 512 &&
                    it.moreGenre.length <= 128 && it.icon.length <= 40 &&
                    it.viewType.length <= 24 && it.posterSize.length <= 24 &&
                    it.itemsType.length <= 32 && it.catalogOrder.length <= 16 &&
                    it.countryCode.length <= 2
            })
            // The rows pass through HomeUtils.refreshSections together with the manifest before
            // they are returned.
            SavedHomeLayout(manifest, HomeUtils.refreshSections(manifest, sections))
        }
    } catch (e: Exception) {
        null
    }
    val now = System.currentTimeMillis()
    val channels = runCatching {
        val key = "discovery_v1_home_channels_" + scope
        val raw = SessionStore.sp.getString(key, null) ?: return@runCatching emptyList()
        if (raw.length > 65_536) return@runCatching emptyList()
        val json = JsonParser.parseString(raw).asJsonObject
        // The entry must be under a day old and not in the future. For example, if at is
        // 90,000,000 ms before now, the check fails and the result is empty.
        require(
            json.get("scope").asString == scope &&
                json.get("provider").asString == "dramalive.fg.v1" &&
                now - json.get("at").asLong in 0 until
                86_400_000L
        )
        HomeChannelWire.parse(json.getAsJsonArray("cards"))
    }.getOrDefault(emptyList())
    return savedLayout to channels
}
