/*
 * Reads the home layout manifest that the saved home layout keeps under "home_manifest": its block
 * headers in stored order. Any missing or mistyped required field makes the whole manifest
 * unreadable (null), the way the cached rows beside it are read.
 */
package app.util

import com.garvenix.orgs.data.model.HomeBlockHeader
import com.garvenix.orgs.data.model.HomeLayoutManifest
import org.json.JSONObject

object ErrorUtils {
    /** [raw] wraps the manifest object under "home_manifest"; [revision] is its content revision. */
    fun parseHomeManifest(raw: String, revision: String): HomeLayoutManifest? = runCatching {
        val manifest = JSONObject(raw).getJSONObject("home_manifest")
        val array = manifest.getJSONArray("blocks")
        val blocks = (0 until array.length()).map { index ->
            val block = array.getJSONObject(index)
            HomeBlockHeader(
                id = block.getInt("id"),
                offset = block.getInt("offset"),
                key = block.getString("key"),
                title = block.getString("title"),
                itemsType = block.getString("items_type"),
                viewType = block.getString("view_type"),
                posterSize = block.getString("poster_size"),
                moreGenre = block.getString("more_genre"),
                showAll = block.getBoolean("show_all"),
                ranked = block.getBoolean("ranked"),
                icon = block.getString("icon"),
                queryType = block.getString("query_type"),
                catalogOrder = block.getString("catalog_order"),
                refreshIntervalSeconds = block.getInt("refresh_interval_seconds"),
                configRevision = block.getString("config_revision"),
                countryCode = block.optString("country_code"),
                titleEn = block.optString("title_en"),
            )
        }
        HomeLayoutManifest(revision, blocks)
    }.getOrNull()
}
