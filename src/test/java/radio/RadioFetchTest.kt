/*
 * Calls fetchChannel against a local API server that TestApi starts before each test with one
 * channels.json entry and stops after it. @Config swaps in a plain Application, so the manifest's
 * application is not created for this test.
 */
package radio

import api.ApiServer
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.ConscryptMode
import testing.TestApi

/** A radio station comes from the API stand-in; an unknown one gives null, not an error. */
@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
@Config(application = android.app.Application::class)
class RadioFetchTest {
    private lateinit var server: ApiServer

    @Before
    fun setUp() {
        server = TestApi.start(
            mapOf("channels.json" to """[{"id":"r1","directory":"radio","title":"Radio One","sources":[{"id":1,"title":"128k","url":"http://127.0.0.1:9/r1.mp3"}]}]""")
        )
    }

    @After
    fun tearDown() = server.stop()

    @Test
    fun fetchesAStationAndNullForAnUnknownOne() = runBlocking {
        // Both lookups read the same served file. Id r1 matches and its title is returned, while
        // missing matches no entry and gives null. runBlocking lets the suspending call run inside
        // a JUnit test.
        assertEquals("Radio One", fetchChannel("r1", true)!!.title)
        assertNull(fetchChannel("missing", true))
    }
}
