/*
 * Sends panel requests for a section through a session refresh and ConnectionRouter, and keeps two
 * catalogue caches that a provider's cache entry is routed to. Loads for the plain TV channel list
 * and for home channels go through their mutexes before reaching requestPanel. requestPanel
 * records the session generation and the configured hosts first, and answers 409 with an empty
 * body whenever either has moved by a later check.
 */
package app.panel

import android.app.Application
import com.google.gson.JsonObject as JsonMap
import app.library.SessionStore
import com.garvenix.orgs.data.model.LiveProviderPriority
import com.garvenix.orgs.data.remote.ConnectionRouter
import com.garvenix.orgs.data.remote.Panel
import com.garvenix.orgs.data.remote.RemoteRepository
import com.garvenix.orgs.data.remote.ServerConfigManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

object PanelRepository {

    @Volatile
    @JvmField
    var application: Application? = null

    @JvmStatic
    fun getApplication(): Application? = application

    val longCache = CatalogueCache(600_000L)
    @JvmField
    val shortCache = CatalogueCache(120_000L)

    // Serialise concurrent loads of the TV channel list and of the home channels.
    val channelsMutex: Mutex = Mutex()
    val homeChannelsMutex: Mutex = Mutex()

    @JvmStatic
    fun refreshProvider(entry: ExecutionPolicy, provider: String) {
        when {
            // The literal check comes first, so this provider always updates shortCache. Providers
            // in EXTRA_PROVIDERS update neither cache, and every other provider updates longCache.
            provider == "dramalive.fg.v1" -> shortCache.updatePolicy(entry)
            provider !in LiveProviderPriority.EXTRA_PROVIDERS ->
                longCache.updatePolicy(entry)
        }
    }

    suspend fun loadPanelLocked(section: String, params: JsonMap): Panel.Res = when {
        // The lock applies only when "mode" is the sole key and its value is "tv". For example,
        // {mode: tv, page: 2} bypasses the mutex.
        section == "channels" && params.keySet() == setOf("mode") &&
            params.get("mode").asString == "tv" ->
            channelsMutex.withLock { requestPanel(section, params) }
        section == "home_channels" ->
            homeChannelsMutex.withLock { requestPanel(section, params) }
        else -> requestPanel(section, params)
    }

    /**
     * Retries once after a host change, a 409, or a gateway error; answers 409 whenever the
     * session or the configured hosts change while a request is in flight.
     */
    suspend fun requestPanel(section: String, params: JsonMap): Panel.Res {
        // refreshSession may itself bump the generation, and a bump means this request belongs to
        // an old session.
        val gen = SessionStore.sessionGeneration
        RemoteRepository.refreshSession()
        if (gen != SessionStore.sessionGeneration) return Panel.Res(409, "")

        // These snapshots taken before the first attempt let the code detect a config change
        // during it.
        val primary = ServerConfigManager.getApiConfig().endpoints.primary
        val fallback = ServerConfigManager.getApiConfig().endpoints.backup
        val first = withContext(Dispatchers.IO) { ConnectionRouter.withTimeout(section, params) }
        if (gen != SessionStore.sessionGeneration) return Panel.Res(409, "")
        val sameHost = primary == ServerConfigManager.getApiConfig().endpoints.primary &&
            fallback == ServerConfigManager.getApiConfig().endpoints.backup
        // If the hosts changed, the empty branch falls through to the retry whatever the first
        // code was.
        if (!sameHost) {
        } else if (first.code == 409) {
            // A 409 with unchanged hosts is retried after a 300 ms pause.
            delay(300)
        } else if (first.code != -1 && first.code != 502 && first.code != 503 && first.code != 504) {
            return first
        } else if (!ConnectionRouter.connections.tryFailover(primary, gen)) {
            return first
        }
        val newPrimary = ServerConfigManager.getApiConfig().endpoints.primary
        val newFallback = ServerConfigManager.getApiConfig().endpoints.backup
        // The session is refreshed again only for new hosts.
        if (primary != newPrimary || fallback != newFallback)
            RemoteRepository.refreshSession()
        if (gen != SessionStore.sessionGeneration) return Panel.Res(409, "")
        // The hosts must not move during that refresh either.
        if (newPrimary != ServerConfigManager.getApiConfig().endpoints.primary ||
            newFallback != ServerConfigManager.getApiConfig().endpoints.backup) return Panel.Res(409, "")
        val second = withContext(Dispatchers.IO) { ConnectionRouter.withTimeout(section, params) }
        // Even a successful second result is replaced by 409 if the session or hosts changed while
        // it ran.
        if (gen != SessionStore.sessionGeneration ||
            newPrimary != ServerConfigManager.getApiConfig().endpoints.primary ||
            newFallback != ServerConfigManager.getApiConfig().endpoints.backup) return Panel.Res(409, "")
        return second
    }
}
