/*
 * Holds the live API route (base url, backup, token) and the remote config values, both restored
 * from the settings AuthAction saves (saved_api_base_v2, saved_api_token_v2, saved_remote_values_v2
 * in garvenix_prefs_v2), builds API urls against the active base and tells listeners when the route
 * changes.
 */
package com.garvenix.orgs.data.remote

import android.content.Context
import android.content.SharedPreferences
import com.garvenix.orgs.data.model.Source
import java.net.URI
import java.util.concurrent.CopyOnWriteArrayList

object ServerConfigManager {

    @Volatile
    var apiConfig: RouteState = RouteState(ConnectionEndpoints("", null, false), "", null)
        @JvmName("apiConfigValue") get
        set(value) {
            val changed = field != value
            field = value
            if (changed) {
                generation++
                notifyReady()
            }
        }

    @Volatile
    var remoteValues: Map<String, String> = emptyMap()

    @Volatile
    private var generation = 0L

    /** The preferences the route was restored from; null until load. */
    @Volatile
    var settings: SharedPreferences? = null
        private set

    /** Actions run each time the route is (re)applied; DispatchTask walks them too. */
    val readyActions: MutableList<Runnable> = CopyOnWriteArrayList()

    private val listeners = CopyOnWriteArrayList<Any>()

    val backupBaseUrl: String
        get() = apiConfig.endpoints.backup.orEmpty()

    val current: RouteState
        get() = apiConfig

    /** The route under the name FilterFragment.loadPosters reads it by. */
    val endpoint: RouteState
        get() = apiConfig

    val activeServer: RouteState
        get() = apiConfig

    /** The route a public profile load (ProfileLoadCoroutine) was started on: apiConfig.value. */
    object identityHolder {
        fun current(): String = apiConfig.value
    }

    /**
     * Restores the saved route and remote values. A saved base that does not parse as an http(s)
     * url leaves the route unset, so no request leaves the app.
     */
    fun load(context: Context) {
        val prefs = context.getSharedPreferences("garvenix_prefs_v2", Context.MODE_PRIVATE)
        settings = prefs
        val values = prefs.getString("saved_remote_values_v2", "").orEmpty()
            .lineSequence()
            .mapNotNull { line -> line.indexOf('=').takeIf { it > 0 }?.let { line.substring(0, it) to line.substring(it + 1) } }
            .toMap()
        val base = normalizeBase(prefs.getString("saved_api_base_v2", null) ?: values["api_url502"])
        val backup = normalizeBase(values["sd_backup_api_url"])?.takeIf { it != base }
        val failover = values["sd_api_failover_enabled"].toBoolean() && backup != null
        val token = prefs.getString("saved_api_token_v2", "").orEmpty()
        synchronized(this) {
            remoteValues = values
            apiConfig = RouteState(ConnectionEndpoints(base.orEmpty(), backup, failover), token, null)
        }
    }

    internal fun normalizeBase(url: String?): String? {
        val value = url?.trim().orEmpty()
        if (value.isEmpty()) return null
        val uri = runCatching { URI(value) }.getOrNull() ?: return null
        if ((uri.scheme != "http" && uri.scheme != "https") || uri.host.isNullOrEmpty()) return null
        return if (value.endsWith("/")) value else "$value/"
    }

    fun getApiConfig(): RouteState = apiConfig

    /** The endpoints of the live route, for ConnectionRouter's resolver. */
    val connections: ConnectionEndpoints
        get() = apiConfig.endpoints

    fun base(): String = getActiveBaseUrl()

    /**
     * Moves the route to target while the active base is still expected and the route serves
     * target (its primary or backup).
     */
    fun selectConnection(expected: String, target: String): Boolean {
        synchronized(this) {
            val current = apiConfig
            if (current.getActiveHost() != expected || !current.endpoints.accepts(target)) return false
            apiConfig = RouteState(current.endpoints, current.token, target.takeIf { it != current.endpoints.primary })
            return true
        }
    }

    suspend fun fetchRecoveryRoute(): RecoveryRoute? = fetchRouteConfig()

    /**
     * Takes a recovery route while the route and base it was fetched for are still the live ones;
     * the route's unset token and failover flag keep their current values.
     */
    fun applyRecoveryRoute(endpoints: ConnectionEndpoints, baseUrl: String, route: RecoveryRoute): Boolean {
        synchronized(this) {
            val current = apiConfig
            if (current.endpoints != endpoints || current.getActiveHost() != baseUrl) return false
            val backup = route.backup?.takeIf { it != route.primary }
            val failover = (route.failoverEnabled ?: endpoints.failoverEnabled) && backup != null
            val next = RouteState(ConnectionEndpoints(route.primary, backup, failover), route.token ?: current.token, null)
            if (next == current) return false
            apiConfig = next
            return true
        }
    }

    /** An accepted recovery route is saved where load restores the route from. */
    fun onRecoveryRouteAccepted() {
        val route = apiConfig
        settings?.edit()
            ?.putString("saved_api_base_v2", route.endpoints.primary)
            ?.putString("saved_api_token_v2", route.token)
            ?.apply()
    }

    fun getConfigGeneration(): Long = generation

    fun getActiveBaseUrl(): String = apiConfig.getActiveHost()

    /** scheme://host[:port]/ of the active base, or "" while no route is set. */
    fun getOriginUrl(): String {
        val uri = runCatching { URI(getActiveBaseUrl()) }.getOrNull() ?: return ""
        if (uri.scheme == null || uri.host == null) return ""
        val port = if (uri.port == -1) "" else ":" + uri.port
        return "${uri.scheme}://${uri.host}$port/"
    }

    /** An absolute url stays as it is; a relative path is put under the active base. */
    fun buildApiUrl(path: String): String {
        if (path.startsWith("http://") || path.startsWith("https://")) return path
        return getActiveBaseUrl().trimEnd('/') + "/" + path.trimStart('/')
    }

    /** Image and media paths the API gives relative to the site are resolved against its origin. */
    fun resolveUrl(url: String?): String {
        val trimmed = url.orEmpty().trim()
        if (trimmed.isEmpty() || trimmed.contains("://") || trimmed.startsWith("data:")) return trimmed
        if (trimmed.startsWith("//")) return "https:$trimmed"
        val origin = getOriginUrl()
        return if (origin.isEmpty()) trimmed else origin.trimEnd('/') + "/" + trimmed.trimStart('/')
    }

    fun resolveUrl(index: Int, source: Source): String = resolveUrl(source.url)

    /** The source's own title, else its quality, else "Server n" counted from one. */
    fun resolveServerName(index: Int, source: Source): String =
        source.title.ifBlank { source.quality }.ifBlank { "Server ${index + 1}" }

    fun getRemoteString(index: Int, source: Source): String = resolveServerName(index, source)

    fun getRemoteStringOrDefault(key: String, default: String): String = remoteValues[key] ?: default

    fun getRemoteBoolean(key: String, default: Boolean): Boolean =
        when (remoteValues[key]?.trim()?.lowercase()) {
            "1", "true", "yes", "on" -> true
            "0", "false", "no", "off" -> false
            else -> default
        }

    fun getRemoteInt(default: Int, key: String): Int = remoteValues[key]?.trim()?.toIntOrNull() ?: default

    fun runWhenReady(action: Runnable) {
        if (!readyActions.contains(action)) readyActions.add(action)
        if (getActiveBaseUrl().isNotEmpty()) action.run()
    }

    fun removeWhenReady(action: Any) {
        readyActions.remove(action)
    }

    fun addListener(listener: Any) {
        if (!listeners.contains(listener)) listeners.add(listener)
    }

    fun removeListener(listener: Any) {
        listeners.remove(listener)
    }

    private fun notifyReady() {
        if (getActiveBaseUrl().isEmpty()) return
        readyActions.forEach { it.run() }
        listeners.forEach { (it as? Runnable)?.run() }
    }
}

/** The player's cast menu resolves a source's link under this name: ServerConfigManager.resolveUrl. */
typealias LinkResolver = ServerConfigManager
