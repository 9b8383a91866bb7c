package com.garvenix.orgs.data.remote

import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The recovery route read from Remote Config, as ConnectionRouter's resolver fetches and applies it. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class RouteRecoveryTest {

    private fun remoteValues(vararg values: Pair<String, String>) {
        FirebaseRemoteConfig.getInstance().setDefaultsAsync(mapOf<String, Any>(*values))
    }

    @Test
    fun recoveryRouteReplacesTheLiveRouteOnce() = runBlocking {
        remoteValues(
            "api_url502" to "https://api.example.test/sdapp",
            "sd_token" to "t0k",
            "sd_backup_api_url" to "https://backup.example.test/sdapp/",
            "sd_api_failover_enabled" to "on",
        )
        val route = ServerConfigManager.fetchRecoveryRoute()
        assertEquals(RecoveryRoute("https://api.example.test/sdapp/", "t0k", "https://backup.example.test/sdapp/", true), route)

        val before = ServerConfigManager.apiConfig
        assertTrue(ServerConfigManager.applyRecoveryRoute(before.endpoints, before.baseUrl(), route!!))
        assertEquals("https://api.example.test/sdapp/", ServerConfigManager.getActiveBaseUrl())
        assertTrue(ServerConfigManager.connections.failoverEnabled)
        // Fetched for the route that was live before: refused once the route has moved.
        assertFalse(ServerConfigManager.applyRecoveryRoute(before.endpoints, before.baseUrl(), route))
        assertTrue(ServerConfigManager.selectConnection("https://api.example.test/sdapp/", "https://backup.example.test/sdapp/"))
        assertEquals("https://backup.example.test/sdapp/", ServerConfigManager.base())
    }

    @Test
    fun aTokenThatIsNoPathSegmentGivesNoRoute() = runBlocking {
        remoteValues("api_url502" to "https://api.example.test/sdapp/", "sd_token" to "..")
        assertNull(ServerConfigManager.fetchRecoveryRoute())
        remoteValues("sd_token" to "t0k")
        assertNull(ServerConfigManager.fetchRecoveryRoute())
    }
}
