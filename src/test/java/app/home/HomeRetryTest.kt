/*
 * Starts MainActivity against a port that has nothing listening, so the first home load fails and
 * the placeholder appears. An ApiServer with one poster and one row is then started on that same
 * port. The main looper's clock is moved on in two steps: after 59 seconds the sections are still
 * empty, and after 2 more seconds the retried load fills them with the "New" row.
 */
package app.home

import android.content.Intent
import android.os.Looper
import android.view.View
import api.ApiServer
import com.garvenix.orgs.ui.MainActivity
import java.nio.file.Files
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.ConscryptMode
import testing.TestApi
import testing.waitFor

/** The home feed retries a failed load once its back-off has passed (refreshAfterDelay). */
@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
class HomeRetryTest {
    /**
     * Nullable, so tearDown also works when the test fails before the server is created.
     */
    private var server: ApiServer? = null

    @After
    fun tearDown() { server?.stop() }

    @Test
    fun aFailedHomeLoadReloadsAfterItsBackOff() {
        // The app points at a server that is down at first, then comes up on the same port.
        val port = TestApi.start().also { it.stop() }.port()
        val main = Robolectric.buildActivity(MainActivity::class.java, Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java)).setup().get()
        // The failed load finishes off the main thread, so the placeholder is polled for instead
        // of checked once.
        waitFor { (main.getFragment(0) as? HomeFragment)?.binding?.placeholderLayout?.visibility == View.VISIBLE }
        val home = main.getFragment(0) as HomeFragment
        val dir = Files.createTempDirectory("api")
        // ApiServer serves these files from the directory: one poster, and one row that lists it
        // by id.
        dir.resolve("posters.json").toFile().writeText("""[{"id":"101","type":"movie","title":"Harbor"}]""")
        dir.resolve("home.json").toFile().writeText("""[{"id":1,"title":"New","viewType":"row","ids":["101"]}]""")
        server = ApiServer(dir, port).start()

        // idleFor moves the Robolectric looper clock forward and runs any delayed posts that fall
        // due in that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59))
        assertEquals(0, home.sections.size)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        // The retried fetch goes over the network, so its result is awaited.
        waitFor { home.sections.isNotEmpty() }
        assertEquals(listOf("New"), home.sections.map { it.title })
    }
}
