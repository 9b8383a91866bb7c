/*
 * Points RemoteRepository at a chosen primary base and backup base by writing the saved route into
 * SharedPreferences and reloading ServerConfigManager. It then checks which requests fail over and
 * how refusals come back. Each test must call route before any request, because the route is read
 * from the preferences only at load. The server serves a single poster, id 7, from a temporary
 * directory. tearDown clears the session key, since RemoteRepository keeps it across tests.
 */
package com.garvenix.orgs.data.remote

import android.content.Context
import api.ApiServer
import java.net.ServerSocket
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.ConscryptMode

/** Failover to the backup base, error answers and the session header behind per-user likes. */
@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
@Config(application = android.app.Application::class)
class RemoteRepositoryRulesTest {

    private lateinit var server: ApiServer
    /**
     * The Robolectric application supplies the preferences that ServerConfigManager reads.
     */
    private val context: Context get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        val dir = Files.createTempDirectory("api").toFile()
        dir.resolve("posters.json").writeText("""[{"id":"7","type":"movie","title":"Harbor"}]""")
        // Port 0 lets the server take any free port; baseUrl reports the port it got.
        server = ApiServer(dir.toPath(), 0).start()
    }

    @After
    fun tearDown() {
        server.stop()
        RemoteRepository.setSessionKey("")
    }

    /** A base that refuses connections: a port that was free a moment ago. */
    private fun deadBase(): String = ServerSocket(0).use { "http://127.0.0.1:${it.localPort}/api/" }

    /**
     * Remote values are stored as newline-separated key=value pairs; commit rather than apply
     * writes them before load reads them.
     */
    private fun route(primary: String, backup: String, failover: Boolean) {
        context.getSharedPreferences("garvenix_prefs_v2", Context.MODE_PRIVATE).edit()
            .putString("saved_api_base_v2", primary)
            .putString("saved_remote_values_v2", "sd_backup_api_url=$backup\nsd_api_failover_enabled=$failover")
            .commit()
        // Without this reload, the earlier route would stay in force.
        ServerConfigManager.load(context)
    }

    @Test
    fun getsFailOverToTheBackupOnlyWhenEnabledAndPostsNever() = runBlocking {
        // The primary refuses connections, so with failover on, the GET below gets its poster from
        // the backup.
        route(deadBase(), server.baseUrl(), failover = true)
        assertEquals("Harbor", RemoteRepository.fetchContent("7")?.title)
        // The POST is not retried on the backup; with no HTTP answer at all, its code is -1.
        val post = RemoteRepository.addComment("poster", "7", "hi", null, "[]", "")
        assertFalse(post.ok)
        assertEquals(-1, post.code)

        // With failover off, even a GET stops at the dead primary and reports -1.
        route(deadBase(), server.baseUrl(), failover = false)
        val comments = RemoteRepository.getComments("7")
        assertFalse(comments.ok)
        assertEquals(-1, comments.code)
    }

    @Test
    fun refusalsBecomeFailedResultsAndLikesCountPerSession() = runBlocking {
        // Only the live server is routed, with no backup.
        route(server.baseUrl(), "", failover = false)
        // A blank comment gets a 422 answer, which comes back as a failed result that keeps the
        // code.
        val empty = RemoteRepository.addComment("poster", "7", "   ", null, "[]", "")
        assertFalse(empty.ok)
        assertEquals(422, empty.code)
        // Liking a poster the server doesn't have gives null.
        assertEquals(null, RemoteRepository.rateLike("missing", "like"))

        // Likes are counted per session key: alice and bob each like poster 7, so bob sees his own
        // like and a total of 2.
        RemoteRepository.setSessionKey("alice")
        RemoteRepository.rateLike("7", "like")
        RemoteRepository.setSessionKey("bob")
        val both = RemoteRepository.rateLike("7", "like")!!
        assertTrue(both.liked)
        assertEquals(2, both.likes)
    }
}
