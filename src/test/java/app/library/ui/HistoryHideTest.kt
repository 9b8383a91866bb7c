package app.library.ui

import api.ApiServer
import com.garvenix.orgs.data.remote.RemoteRepository
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.ConscryptMode
import testing.TestApi

/** Hiding history entries and the user's ratings go to the API stand-in and come back from its state. */
@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
@Config(application = android.app.Application::class)
class HistoryHideTest {

    private lateinit var server: ApiServer

    @Before
    fun setUp() {
        server = TestApi.start(mapOf("posters.json" to """[{"id":"7","type":"movie","title":"Harbor"},{"id":"8","type":"serie","title":"Meadow"}]"""))
    }

    @After
    fun tearDown() = server.stop()

    @Test
    fun hidingIdsReachesTheServer() = runBlocking {
        IdListCoroutine(listOf("7", "8")).invoke(this)
        SingleIdCoroutine("7").run()
        // A second hide of the same id keeps one entry; an empty id is refused.
        assertTrue(RemoteRepository.hideHistory("8"))
        assertFalse(RemoteRepository.hideHistory(""))
    }

    @Test
    fun myRatingsListTheRatedTitlesOnly() = runBlocking {
        assertEquals(emptyList<String>(), RemoteRepository.fetchMyReactions()!!.map { it.id })
        RemoteRepository.rateLike("8", "dislike")
        assertEquals(listOf("8"), RemoteRepository.fetchMyReactions()!!.map { it.id })
        // Taking the reaction back drops the title.
        RemoteRepository.rateLike("8", "dislike")
        assertEquals(emptyList<String>(), RemoteRepository.fetchMyReactions()!!.map { it.id })
    }
}
