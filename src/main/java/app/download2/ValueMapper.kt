/*
 * Packs many small lambdas into one Function1 chosen by kind: key selectors for list models,
 * byte-to-hex formatting, cause unwrapping, query and line builders, host checks, a session
 * preference read, and a wipe of all downloads. Each branch casts its argument to the type it
 * expects, so a wrong type throws ClassCastException. Branches that only cast return Unit.
 */
package app.download2

import android.content.Context
import app.download.DownloadUtils
import app.library.SessionStore
import com.garvenix.orgs.data.Library
import com.garvenix.orgs.data.download.DownloadService
import com.garvenix.orgs.data.model.Actor
import com.garvenix.orgs.data.model.Channel
import com.garvenix.orgs.data.model.ChannelCategory
import com.garvenix.orgs.data.model.ChannelDirectoryFilters
import com.garvenix.orgs.data.model.Company
import com.garvenix.orgs.data.model.HomeButton
import com.garvenix.orgs.data.model.LiveProviderPriority
import com.garvenix.orgs.data.model.Match
import com.garvenix.orgs.data.model.Poster
import com.garvenix.orgs.data.model.QuickBrowsePolicy
import com.garvenix.orgs.data.model.Slide
import com.garvenix.orgs.data.remote.ApiClient
import com.garvenix.orgs.data.remote.Repo
import com.garvenix.orgs.data.remote.ServerConfigManager
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

class ValueMapper(private val kind: Int) : Function1<Any?, Any?> {
    override fun invoke(invoke: Any?): Any? {
        return when (kind) {
            0 -> {
            val context = invoke as Context
                val utils = DownloadService.DOWNLOAD_UTILS
                // Downloads are loaded before the ids are read, and toList copies the keys so the
                // removal below works on a fixed snapshot.
                utils.loadDownloads(context)
                val ids = DownloadService.items.keys.toList()
                // With nothing stored, an empty set is persisted. Only when that succeeds is the
                // service asked to clear on its main thread and are stale notifications cancelled.
                // This branch returns that Boolean, while a non-empty store returns whatever
                // removeDownloads gives.
                if (ids.isEmpty()) {
                    val success = utils.persistDownloads(context, emptySet(), true)
                    if (success) {
                        val service = DownloadService.instance
                        if (service != null) {
                            service.mainHandler.post { service.onDownloadsChanged(context) }
                        }
                        DownloadUtils.cancelStaleNotifications(context)
                    }
                    success
                } else {
                    utils.removeDownloads(context, ids)
                }
            }
            // For the key selectors, Slide and Company ids become strings, HomeButton and Channel
            // use toString, and the other models return their id unchanged.
            1 -> {
            val slide = invoke as Slide
                slide.id.toString()
            }
            2 -> {
            val actor = invoke as Actor
                actor.id
            }
            3 -> {
            val company = invoke as Company
                company.id.toString()
            }
            4 -> {
            val progress = invoke as Library.Progress
                progress.id
            }
            5 -> {
            val match = invoke as Match
                match.id
            }
            6 -> {
            val homeButton = invoke as HomeButton
                homeButton.toString()
            }
            7 -> {
            val channel = invoke as Channel
                channel.toString()
            }
            8 -> {
            val poster = invoke as Poster
                poster.id
            }
            9 -> {
                invoke as Company
                Unit
            }
            10 -> {
                invoke as Library.Progress
                Unit
            }
            11 -> {
                invoke as Match
                Unit
            }
            // Gives two lowercase hex digits per byte, with negative bytes taken as unsigned: 10
            // gives 0a and -1 gives ff. Kinds 18 and 27 do the same.
            12 -> String.format("%02x", invoke as Byte)
            13 -> {
            val category = invoke as ChannelCategory
                category.id != ChannelDirectoryFilters.ALL && category.label.isNotBlank() && ChannelDirectoryFilters.countryKey(category) == null
            }
            14 -> {
            val category = invoke as ChannelCategory
                ChannelDirectoryFilters.Option(ChannelDirectoryFilters.categoryKey(category), category.label)
            }
            15 -> {
            val option = invoke as ChannelDirectoryFilters.Option
                option.value
            }
            16 -> {
            val pair = invoke as Pair<*, *>
                pair.first
            }
            17 -> {
            val homeButton = invoke as HomeButton
                QuickBrowsePolicy.normalize(homeButton)
            }
            18 -> String.format("%02x", invoke as Byte)
            19 -> {
            // Returns only the direct cause, which may be null.
            val invoke = invoke as Throwable
                invoke.cause
            }
            20 -> {
            val entry = invoke as Map.Entry<*, *>
                // Builds one key=value query pair with both halves URL-encoded; a non-String key
                // or value fails the cast.
                val key = ApiClient.urlEncode(entry.key as String)
                val encoded = ApiClient.urlEncode(entry.value as String)
                "$key=$encoded"
            }
            21 -> {
            val key = invoke as String
                // The first read prunes the discovery cache and sets ready inside the same lock,
                // so pruning happens once even with concurrent callers. The result is the stored
                // string or null.
                synchronized(SessionStore.lock) {
                    if (!SessionStore.ready) {
                        SessionStore.pruneDiscoveryCache()
                        SessionStore.ready = true
                    }
                    SessionStore.sp.getString(key, null)
                }
            }
            22 -> {
            val host = invoke as String
                val baseUrl = ServerConfigManager.apiConfig.baseUrl()
                val parsed = baseUrl.toHttpUrlOrNull()
                // True only when the base URL parses, uses https and has exactly this host; an
                // unparsable or plain http base URL gives false.
                val match = parsed != null && parsed.isHttps && parsed.host == host
                match
            }
            23 -> {
            val invoke = invoke as Throwable
                invoke.cause
            }
            24 -> {
            val entry = invoke as Map.Entry<*, *>
                val name = entry.key
                val response = entry.value as String
                val sanitized = response.replace('\n', ' ')
                "$name\u0001$sanitized"
            }
            25 -> {
                invoke as Repo.ListResult<*>
                Unit
            }
            26 -> {
                invoke as Repo.ListResult<*>
                Unit
            }
            27 -> String.format("%02x", invoke as Byte)
            28 -> {
            val host = invoke as String
                // Rejects localhost and any name under .localhost or .local. The match is
                // case-sensitive, so printer.local gives false but printer.LOCAL gives true.
                host != "localhost" &&
                    !host.endsWith(".localhost", ignoreCase = false) &&
                    !host.endsWith(".local", ignoreCase = false)
            }
            else -> {
                invoke as Slide
                Unit
            }
        }
    }
}
