/*
 * Persists the home layout for one scope as a JSON string in SessionStore, guarded by a
 * per-scope generation counter. A caller passes the generation it expects. If the scope's counter
 * no longer holds that value, the save is discarded. save runs under the object lock, checks size
 * limits, sanitizes and orders the rows against the manifest, then serializes blocks and rows
 * field by field.
 */
package app.home

import app.home.util.HomeUtils
import app.library.SessionStore
import com.garvenix.orgs.data.model.HomeLayoutManifest
import com.garvenix.orgs.data.model.HomeSection
import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import java.util.regex.Pattern

object HomeLayoutCache {

    /** Current save generation per scope; a save is only written while its generation is still current. */
    val generations = ConcurrentHashMap<String, AtomicLong>()

    /**
     * The generation is checked before any work and again just before the write, because the
     * AtomicLong can change while the JSON is built.
     */
    @Synchronized
    fun save(scope: String, manifest: HomeLayoutManifest, rows: ArrayList<HomeSection>, generation: Long) {
        // A scope with no counter gives null, which never equals generation, so nothing is saved.
        // For example, counter 5 with generation 4 returns here.
        if (generations[scope]?.get() != generation) return
        // The scope must be exactly 64 lowercase hex characters. A manifest with more than 60
        // blocks or more than 180 rows is rejected, not truncated.
        if (!Pattern.compile("[a-f0-9]{64}").matcher(scope).matches() ||
            manifest.blocks.size > 60 || rows.size > 180
        ) return

        // Each row is sanitized first (clearCache), and then filterSectionsByManifest arranges them,
        // so the stored order follows the manifest rather than the incoming list.
        val orderedRows = HomeUtils.filterSectionsByManifest(rows.map { HomeUtils.clearCache(it) }, manifest)

        // With org.json, putting a null value removes the key, so any null field is left out of
        // the stored object.
        val blocks = JSONArray()
        for (header in manifest.blocks) {
            blocks.put(
                JSONObject().put("id", header.id).put("offset", header.offset)
                    .put("key", header.key).put("title", header.title)
                    .put("title_en", header.titleEn).put("items_type", header.itemsType)
                    .put("view_type", header.viewType).put("poster_size", header.posterSize)
                    .put("more_genre", header.moreGenre).put("show_all", header.showAll)
                    .put("ranked", header.ranked).put("icon", header.icon)
                    .put("country_code", header.countryCode).put("query_type", header.queryType)
                    .put("catalog_order", header.catalogOrder)
                    .put("refresh_interval_seconds", header.refreshIntervalSeconds)
                    .put("config_revision", header.configRevision)
            )
        }

        val rowArray = JSONArray()
        for (section in orderedRows) {
            // Each row stores its blockConfigRevision under config_revision, the same key that
            // blocks use.
            rowArray.put(
                JSONObject().put("id", section.id).put("block_id", section.blockId)
                    .put("key", section.key).put("title", section.title)
                    .put("title_en", section.titleEn).put("view_type", section.viewType)
                    .put("poster_size", section.posterSize).put("items_type", section.itemsType)
                    .put("more_genre", section.moreGenre).put("show_all", section.showAll)
                    .put("ranked", section.ranked).put("icon", section.icon)
                    .put("country_code", section.countryCode)
                    .put("catalog_order", section.catalogOrder)
                    .put("channel_mode", section.channelMode)
                    .put("refresh_interval_seconds", section.refreshIntervalSeconds)
                    .put("config_revision", section.blockConfigRevision)
            )
        }

        // The outer object and the manifest both carry version 1, and scope is also kept inside
        // the JSON next to the scope-suffixed key.
        val json = JSONObject().put("version", 1).put("scope", scope)
            .put(
                "home_manifest",
                JSONObject().put("version", 1).put("content_revision", manifest.contentRevision)
                    .put("blocks", blocks)
            ).put("rows", rowArray).toString()

        // JSON longer than 131072 characters is skipped without notice, which leaves whatever was
        // saved earlier under the key.
        if (json.length <= 131072 && generations[scope]?.get() == generation) {
            SessionStore.putString("discovery_v1_home_layout_$scope", json)
        }
    }
}
