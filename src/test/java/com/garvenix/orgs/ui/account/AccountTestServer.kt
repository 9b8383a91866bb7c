package com.garvenix.orgs.ui.account

import api.ApiServer
import com.garvenix.orgs.data.remote.RemoteRepository
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import android.os.Looper
import app.library.SessionStore
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import testing.TestApi
import testing.TestKeyStore

/** Starts the API stand-in with two accounts and points the app at it. */
object AccountTestServer {
    fun start(): ApiServer {
        return TestApi.start(
            mapOf(
                "posters.json" to """[{"id":"7","type":"movie","title":"Harbor"}]""",
                "plans.json" to """[{"id":"m1","name":"Monthly","price":3,"days":30}]""",
                "earning.json" to """{"enabled": true, "points_per_ad": 10, "daily_ad_cap": 3, "verified": ["kim"]}""",
                "rewards.json" to """{"policy_version": "1", "units": [{"unit_id": "u1", "format": "rewarded"}]}""",
                "points.json" to """{"costs": {"download": 50}, "minutes": {"download": 60}, "balances": {"kim": 80}, "bans": {"kim": "spam"}}"""
            )
        )
    }

    /** Registers an account through the app's account API; its session becomes the current one. */
    fun register(username: String, password: String) = runBlocking {
        val form = mapOf("name" to username, "email" to "$username@example.com", "username" to username, "password" to password)
        assertTrue(RemoteRepository.auth("user/register", form, "$username@example.com", "").ok)
    }

    /** Signs in through the app's account API; true when the server took the password. */
    fun signIn(username: String, password: String): Boolean = runBlocking {
        RemoteRepository.auth("user/login", mapOf("username" to username, "password" to password), username, "").ok
    }

    /**
     * For screens under the app's own Application: the stand-in as start() makes it, with kim
     * signed in through the account API and stored where the app keeps a login (SessionStore).
     */
    fun startSignedIn(): ApiServer {
        TestKeyStore.install()
        // The store keeps the preferences of the first test's Application; this test's ones replace them.
        SessionStore::class.java.getDeclaredField("sp").apply { isAccessible = true }
            .set(null, RuntimeEnvironment.getApplication().getSharedPreferences("garvenix_prefs_v2", 0))
        val server = start()
        register("sam", "hunter22")
        register("kim", "secret1")
        return server
    }

    /** Runs the main looper until condition holds (requests run off the main thread); ten seconds at most. */
    fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }
}
