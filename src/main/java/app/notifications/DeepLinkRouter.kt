/*
 * Turns a map of string route extras into an Android intent for the screen the route names, and
 * can start it. readRouteExtras flattens a launch intent into that map. buildRouteIntent parses
 * the map with RouteUtils and picks a target for each NotificationSource. It also forwards a notification
 * delivery id only when that id is exactly 32 lowercase hex digits, then adds the launch flags.
 * startRoute chains the two steps and reports success as a Boolean. The router keeps no state, so
 * its calls may come in any order.
 */
package app.notifications

import android.content.Context
import android.content.Intent
import app.detail.DetailUtils
import app.media.ChannelIntentAdapter
import com.garvenix.orgs.ui.matches.MatchActivity
import app.util2.ViewHelper
import app.catalog.CatalogueHolder
import com.garvenix.orgs.data.model.Match
import com.garvenix.orgs.ui.MainActivity
import com.garvenix.orgs.ui.account.ReportThreadActivity
import com.garvenix.orgs.ui.catalog.SectionActivity
import com.garvenix.orgs.ui.comments.CommentThreadActivity
import com.garvenix.orgs.ui.downloads.DownloadsActivity

object DeepLinkRouter {
    /** Keys of the route extras copied from a launch intent, in this order. */
    val routeExtraKeys = listOf(
        "route_type",
        "route_value",
        "route_extra",
        "post_id",
        "series_post_id",
        "episode_id",
        "url",
        "external_url",
        "section",
        "report_id",
        "match_id",
        "match_channel",
        "channel_id",
        "radio_id",
        "match_key",
        "category_id",
        "catalog_kind",
        "route_title",
        "title",
        "recipient_id",
        "app_campaign_key",
        "sd_notification_tap_v1",
        "sd_pending_notification_delivery_v1"
    )

    /**
     * Copies the route-related string extras into a plain map; a missing extra becomes an empty
     * string.
     */
    fun readRouteExtras(source: Intent): Map<String, String> {
        // associateWith keeps the order of routeExtraKeys and includes every key, so callers never
        // get null for these names. An extra stored under a non-string type also reads as empty.
        return routeExtraKeys.associateWith { source.getStringExtra(it).orEmpty() }
    }

    /**
     * Converts a deep-link / notification route into an activity intent, or `null` when the route
     * cannot be resolved.
     */
    fun buildRouteIntent(
        ctx: Context,
        data: Map<String, String>
    ): Intent? {
        // An unparseable route stops here; after this point only the EXTERNAL branch can still
        // return null.
        val route = RouteUtils.parseRoute(data) ?: return null
        val typ = route.kind
        val id = route.id
        val parentId = route.section
        val episodeId = route.episode
        // There is one branch per NotificationSource; the delivery-id and flag steps below apply to the
        // intent that each branch returns.
        val intent: Intent = when (typ) {
            NotificationSource.HOME -> Intent(ctx, MainActivity::class.java)
                .putExtra("kc_open_section", "home")
            NotificationSource.POST -> DetailUtils.navRootDetailIntent(ctx, id, null, null, null, null)
            // SERIES opens the same detail screen as TITLE and only adds the episode to highlight,
            // which may be an empty string.
            NotificationSource.SERIES -> DetailUtils.navRootDetailIntent(ctx, id, null, null, null, null)
                .putExtra("highlight_episode_id", episodeId)
            NotificationSource.CHANNEL -> ChannelIntentAdapter.createChannelIntent(ctx, id, "", "")
            NotificationSource.RADIO -> CatalogueHolder.radioIntent(ctx, id, "", "")
            NotificationSource.MATCH -> {
                // A match id or key opens the match screen; otherwise the Matches section opens,
                // scoped to a channel when one is given.
                if (id.isNotEmpty() || route.stableKey.isNotEmpty()) {
                    // Either field may be empty here, but not both.
                    MatchActivity.newIntent(ctx, Match(route.id, route.stableKey))
                } else {
                    val chAlias = route.channel
                    if (chAlias.isNotEmpty()) {
                        // With no id and no key, MainActivity receives the route type and the
                        // channel alias as extras.
                        Intent(ctx, MainActivity::class.java)
                            .putExtra("route_type", "match")
                            .putExtra("match_channel", chAlias)
                    } else {
                        Intent(ctx, MainActivity::class.java)
                            .putExtra("kc_open_section", "matches")
                    }
                }
            }
            // Only the exact section value downloads gets its own activity; any other value, the
            // empty string included, is passed to MainActivity as the section to open.
            NotificationSource.SECTION -> if (parentId == "downloads") {
                Intent(ctx, DownloadsActivity::class.java)
            } else {
                Intent(ctx, MainActivity::class.java).putExtra("kc_open_section", parentId)
            }
            NotificationSource.CATEGORY -> {
                // route_title is used unless it is blank, and title is the fallback; missing
                // extras give an empty title. The result is cut to 100 characters, so a
                // 130-character title keeps its first 100.
                val catalogTitle = data["route_title"].orEmpty().ifBlank { data["title"].orEmpty() }
                SectionActivity.newIntent(
                    ctx,
                    catalogTitle.take(100),
                    parentId,
                    id,
                    "created"
                )
            }
            NotificationSource.REPORT -> Intent(ctx, ReportThreadActivity::class.java)
                .putExtra("report_id", id)
            // The parsed id, section and episode fields are reused here as the work, content type
            // and comment ids.
            NotificationSource.COMMENT -> Intent(ctx, CommentThreadActivity::class.java)
                .putExtra("work_id", id)
                .putExtra("content_type", parentId)
                .putExtra("comment_id", episodeId)
            // If the helper cannot turn the URL into a browser intent, the whole route is
            // unresolved.
            NotificationSource.EXTERNAL -> ViewHelper.buildExternalBrowserIntent(ctx, route.url) ?: return null
        }
        // Pass a well-formed notification delivery id on to the opened screen.
        data["sd_pending_notification_delivery_v1"]
            ?.takeIf { it.matches(Regex("[a-f0-9]{32}")) }
            ?.let { intent.putExtra("sd_pending_notification_delivery_v1", it) }

        // NEW_TASK is required when ctx is not an Activity, such as an application or service
        // context. CLEAR_TOP with SINGLE_TOP reuses a running instance of the target: it finishes
        // the activities above that instance and hands it the intent instead of creating a copy.
        return intent.addFlags(
            Intent.FLAG_ACTIVITY_NEW_TASK or
                Intent.FLAG_ACTIVITY_CLEAR_TOP or
                Intent.FLAG_ACTIVITY_SINGLE_TOP
        )
    }

    /**
     * Builds and starts the route intent. Returns whether the activity was started.
     */
    fun startRoute(
        ctx: Context,
        data: Map<String, String>
    ): Boolean {
        // An unresolved route reports false without touching ctx.
        val intent = buildRouteIntent(ctx, data) ?: return false
        // runCatching turns any exception from startActivity, such as having no matching activity,
        // into false.
        return runCatching { ctx.startActivity(intent) }.isSuccess
    }
}
