/*
 * The home-screen settings file of the panel, read the way CompanionConfigLoader reads the
 * campaign file beside it: /companion/settings.json on the current server's origin (path and query
 * replaced), through ApiClient.requestResult. An unusable server address gives code 0.
 */
package app.companion

import com.garvenix.orgs.data.remote.ApiClient
import com.garvenix.orgs.data.remote.Panel
import com.garvenix.orgs.data.remote.ServerConfigManager
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

suspend fun ApiClient.fetchSettings(): Panel.Res {
    val base = ServerConfigManager.apiConfig.currentUrl().toHttpUrlOrNull() ?: return Panel.Res(0, "")
    val url = base.newBuilder().encodedPath("/companion/settings.json").query(null).fragment(null).build()
    return requestResult(url)
}
