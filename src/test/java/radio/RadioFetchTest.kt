package radio

import android.content.Context
import api.ApiServer
import com.garvenix.orgs.data.remote.ServerConfigManager
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.ConscryptMode

/** A radio station comes from the API stand-in; an unknown one gives null, not an error. */
@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
@Config(application = android.app.Application::class)
class RadioFetchTest {
    private lateinit var server: ApiServer

    @Before
    fun setUp() {
        val dir = Files.createTempDirectory("api").toFile()
        File(dir, "channels.json").writeText(
            """[{"id":"r1","directory":"radio","title":"Radio One","sources":[{"id":1,"title":"128k","url":"http://127.0.0.1:9/r1.mp3"}]}]"""
        )
        server = ApiServer(dir.toPath(), 0).start()
        val context: Context = RuntimeEnvironment.getApplication()
        context.getSharedPreferences("garvenix_prefs_v2", Context.MODE_PRIVATE).edit()
            .putString("saved_api_base_v2", server.baseUrl()).commit()
        ServerConfigManager.load(context)
    }

    @After
    fun tearDown() = server.stop()

    @Test
    fun fetchesAStationAndNullForAnUnknownOne() = runBlocking {
        assertEquals("Radio One", fetchChannel("r1", true)!!.title)
        assertNull(fetchChannel("missing", true))
    }
}
