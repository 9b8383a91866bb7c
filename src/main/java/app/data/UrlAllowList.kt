/*
 * The pages a WebView may navigate to, built from the URL it was opened on: http(s) pages on that
 * site's host (without a leading "www.") or one of its subdomains.
 */
package app.data

import android.net.Uri
import java.util.Locale

class UrlAllowList(source: String) {

    private val site: String? = Uri.parse(source).host?.lowercase(Locale.US)?.removePrefix("www.")

    fun isAllowed(url: String): Boolean {
        val uri = Uri.parse(url)
        val scheme = uri.scheme?.lowercase(Locale.US)
        if (scheme != "http" && scheme != "https") return false
        val host = uri.host?.lowercase(Locale.US) ?: return false
        val base = site ?: return false
        return host == base || host.endsWith(".$base")
    }
}
