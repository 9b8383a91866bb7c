/*
 * Holds the endpoints, token and optional selected host for a route; the selected host, when set,
 * overrides the primary endpoint.
 */
package com.garvenix.orgs.data.remote

class RouteState(
    val endpoints: ConnectionEndpoints,
    val token: String,
    val selected: String?
) {
    fun getActiveHost(): String = selected ?: endpoints.primary

    val activeHost: String
        @JvmName("activeHostValue") get() = getActiveHost()

    fun baseUrl(): String = getActiveHost()

    /** The API environment the account session lives in: the primary base and the token. */
    fun environmentKey(): String = "${endpoints.primary}|$token"

    /** The route requests go to now: the active host and the token; caches keyed by it drop on a switch. */
    fun currentKey(): String = "${getActiveHost()}|$token"

    fun key(): String = currentKey()

    // The same route values under the names the screens and jobs read them by.
    val key: String
        @JvmName("keyValue") get() = currentKey()

    /** The route key a request was started under, compared again when its reply arrives. */
    fun current(): String = currentKey()

    fun getDefaultValue(): String = currentKey()

    /** The route key the filter screen's loads are keyed by (ui.filter.ContentLoadTask, CatalogCallback). */
    fun defaultValue(): String = currentKey()

    val value: String
        @JvmName("valueOf") get() = getActiveHost()

    fun currentUrl(): String = getActiveHost()

    fun activeUrl(): String = getActiveHost()

    fun endpoint(): String = getActiveHost()

    fun authToken(): String = token

    fun currentToken(): String = token

    /** scheme://host[:port]/ of the active host, or "" while no route is set. */
    fun origin(): String {
        val uri = runCatching { java.net.URI(getActiveHost()) }.getOrNull() ?: return ""
        if (uri.scheme == null || uri.host == null) return ""
        val port = if (uri.port == -1) "" else ":" + uri.port
        return "${uri.scheme}://${uri.host}$port/"
    }

    fun getApiOrigin(): String = origin()

    /** The route a request was started under (app.playback.loadEpisodeCoroutine drops an answer from another). */
    fun selectedProvider(): String = currentKey()

    val hosts: ConnectionEndpoints
        get() = endpoints

    override fun toString(): String {
        return "RouteState(endpoints=$endpoints, token=$token, selected=$selected)"
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is RouteState) return false
        if (endpoints != other.endpoints) return false
        if (token != other.token) return false
        if (selected != other.selected) return false
        return true
    }

    /**
     * Equality and hashing use all three fields, with a null selected hashing as 0, so equal
     * states hash alike.
     */
    override fun hashCode(): Int {
        var result = endpoints.hashCode()
        result = 31 * result + token.hashCode()
        result = 31 * result + (selected?.hashCode() ?: 0)
        return result
    }
}
