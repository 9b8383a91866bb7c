/*
 * Serves two posters and one home section through TestApi and checks that the home, catalog,
 * search, comment and like calls of RemoteRepository turn the server's answers into models. The
 * single test runs its calls in order against shared server state. The comment it posts is then
 * listed, and the like it adds is seen by a later content fetch and undone by the next like.
 */
package com.garvenix.orgs.data.remote

import api.ApiServer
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

/** The app's requests reach the API stand-in through the saved route setting and come back as models. */
@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
@Config(application = android.app.Application::class)
class RemoteRepositoryTest {

    private lateinit var server: ApiServer

    @Before
    fun setUp() {
        // The home section lists ids 8 then 7, the reverse of their order in posters.json.
        server = TestApi.start(
            mapOf("posters.json" to """[{"id":"7","type":"movie","title":"Harbor","year":2020,"genres":[{"id":3,"title":"Drama"}]},
                {"id":"8","type":"serie","title":"Meadow","year":2023,"genres":[{"id":4,"title":"Comedy"}]}]""",
                "home.json" to """[{"id":1,"title":"Top","ids":["8","7"]}]""")
        )
    }

    @After
    fun tearDown() = server.stop()

    @Test
    fun homeCatalogSearchCommentsAndLikesGoThroughTheApi() = runBlocking {
        // Section posters follow the section's id order, so Meadow comes before Harbor.
        val home = RemoteRepository.fetchHomeSections(true)
        assertTrue(home.ok)
        assertEquals(listOf("Meadow", "Harbor"), home.sections.single().posters.map { it.title })

        // Filtering by the Drama genre leaves only poster 7.
        val drama = RemoteRepository.catalogResult("all", "Drama", "year", 0)
        assertEquals(listOf("7"), drama.value!!.map { it.id })

        var shown = emptyList<String>()
        // The first callback is given the posters found so far; the test keeps their titles to
        // compare with the final result.
        val found = RemoteRepository.searchAllResults("mead", { posters -> shown = posters.map { it.title } }, {})
        assertEquals(listOf("Meadow"), shown)
        assertEquals(listOf("8"), found.value!!.posters.map { it.id })

        val posted = RemoteRepository.addComment("poster", "7", "Fine film", null, "[]", "")
        // The comment's parent is null and its extra payload is an empty JSON array.
        assertTrue(posted.ok)
        val listed = RemoteRepository.getComments("7").value!!
        assertEquals(listOf("Fine film"), listed.map { it.content })

        // The first like sets liked, and the count of 1 also shows up in a fresh content fetch.
        val liked = RemoteRepository.rateLike("7", "like")!!
        assertTrue(liked.liked)
        assertEquals(1, liked.likes)
        assertEquals(1, RemoteRepository.fetchContent("7")!!.likesCount)
        // Liking again takes the like back.
        assertFalse(RemoteRepository.rateLike("7", "like")!!.liked)
    }
}
