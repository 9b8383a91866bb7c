/*
 * Url prefix test ApiClient.sendWithRetry uses before it retries or replays a request on a new base:
 * a url is under a base when it has the base's scheme, host and port and its path starts with the
 * base's path.
 */
package urls

import java.net.URI

object UrlRebase {

    fun isUnder(url: String, base: String): Boolean {
        val u = runCatching { URI(url) }.getOrNull() ?: return false
        val b = runCatching { URI(base) }.getOrNull() ?: return false
        if (u.scheme == null || b.scheme == null || !u.scheme.equals(b.scheme, ignoreCase = true)) return false
        if (u.host == null || b.host == null || !u.host.equals(b.host, ignoreCase = true)) return false
        if (port(u) != port(b)) return false
        val basePath = b.rawPath.orEmpty().ifEmpty { "/" }.let { if (it.endsWith("/")) it else "$it/" }
        val path = u.rawPath.orEmpty().ifEmpty { "/" }
        return path.startsWith(basePath) || "$path/" == basePath
    }

    private fun port(uri: URI): Int = when {
        uri.port != -1 -> uri.port
        uri.scheme.equals("https", ignoreCase = true) -> 443
        else -> 80
    }
}
