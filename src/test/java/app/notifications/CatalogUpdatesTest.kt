/*
 * Registers a listener with CatalogUpdates while TestApi runs, then polls the main looper until
 * the listener reports a revision. A fresh server is expected to report "r0-0". The test object is
 * passed as the owner to both register and unregister, so tearDown removes the same registration
 * before it stops the server.
 */
package app.notifications

import android.os.Looper
import api.ApiServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.ConscryptMode
import testing.TestApi

/** A registered screen hears the catalog revision the API stand-in reports. */
@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
@Config(application = android.app.Application::class)
class CatalogUpdatesTest {
    private lateinit var server: ApiServer

    @Before
    fun setUp() {
        server = TestApi.start()
    }

    @After
    fun tearDown() {
        CatalogUpdates.unregister(this)
        server.stop()
    }

    @Test
    fun listenerReceivesTheServersRevision() {
        val heard = ArrayList<String>()
        CatalogUpdates.register(this, RuntimeEnvironment.getApplication()) { heard.add(it) }
        // Polls for up to ten seconds, running the main looper each round and sleeping 20 ms so
        // that background work can post its result.
        val until = System.currentTimeMillis() + 10_000
        while (heard.isEmpty() && System.currentTimeMillis() < until) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        // firstOrNull gives null on timeout, so a timeout fails the comparison with both values
        // shown.
        assertEquals("r0-0", heard.firstOrNull())
    }
}
