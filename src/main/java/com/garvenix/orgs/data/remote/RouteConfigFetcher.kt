/*
 * Loads route settings from Firebase Remote Config by applying a 6-second fetch timeout, then
 * fetching and activating, and returns null if any step fails. The primary URL must normalize to a
 * non-null value or no route is returned. The backup may be null, and failover is null when unset
 * or unrecognized.
 */
package com.garvenix.orgs.data.remote

import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings
import java.util.Locale

suspend fun fetchRouteConfig(): RecoveryRoute? {
    val configManager = FirebaseRemoteConfig.getInstance()

    val settings = FirebaseRemoteConfigSettings.Builder()
        .setFetchTimeoutInSeconds(6L)
        .build()
    if (!RemoteRouteConfig.awaitSuccessful(configManager.setConfigSettingsAsync(settings))) return null
    if (!RemoteRouteConfig.awaitSuccessful(configManager.fetch())) return null
    if (!RemoteRouteConfig.awaitSuccessful(configManager.activate())) return null

    val primary = ServerConfigManager.normalizeBase(RemoteRouteConfig.readString(configManager, "api_url502")) ?: return null
    val token = RemoteRouteConfig.readString(configManager, "sd_token")?.takeIf { it.isNotEmpty() }
    // Reject tokens that are not plain path-safe characters
    if (token != null && (!Regex("[A-Za-z0-9._~-]{1,256}").matches(token) || token == "." || token == "..")) return null
    val backup = ServerConfigManager.normalizeBase(RemoteRouteConfig.readString(configManager, "sd_backup_api_url"))
    val failoverEnabled = when (RemoteRouteConfig.readString(configManager, "sd_api_failover_enabled")?.lowercase(Locale.ROOT)) {
        "1", "true", "yes", "on" -> true
        "0", "false", "no", "off" -> false
        else -> null
    }
    return RecoveryRoute(primary, token, backup, failoverEnabled)
}
