/*
 * Tests the actors list and a single actor's page under Robolectric against a test API server
 * whose fixtures hold 35 actors on title 7. The list loads pages of 30, reaches the next page when
 * scrolled to its end, and opens ActorActivity with an actor_id extra; that page lists the titles
 * the actor appears in. Other tests stop the server to check that a failed page keeps what is
 * shown, that a refresh does not duplicate the credits, and that a missing id or a failed first
 * load shows the error.
 */
package com.garvenix.orgs.ui.actor

import android.content.Intent
import api.ApiServer
import app.home.HomeFragment
import app.home.SectionRowHolder
import com.garvenix.orgs.GarveNixApp
import com.garvenix.orgs.data.model.Actor
import com.garvenix.orgs.ui.MainActivity
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.job
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.ConscryptMode
import testing.TestApi
import testing.rowAt
import testing.waitFor

/** The actors list pages through the API stand-in and a tapped actor shows the titles they play in. */
@RunWith(RobolectricTestRunner::class)
@Config(application = GarveNixApp::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
class ActorsTest {
    private lateinit var server: ApiServer

    @Before
    fun setUp() {
        // 35 actors: a first page of 30 and a second of 5. Actor a0 plays in titles 7 and 9.
        val cast = (0 until 35).joinToString(",") { """{"id":"a$it","name":"Actor $it"}""" }
        // Title 7 casts all 35 actors, title 8 has none and title 9 casts only a0, so a0's credits
        // are 7 and 9; home.json gives the main screen one actor row.
        server = TestApi.start(mapOf("posters.json" to """[{"id":"7","type":"movie","title":"Harbor","actors":[$cast]},
            {"id":"8","type":"serie","title":"Meadow"},{"id":"9","type":"movie","title":"Quay","actors":[{"id":"a0","name":"Actor 0"}]}]""",
            "home.json" to """[{"id":1,"title":"Cast","viewType":"row","itemsType":"actor","actors":[{"id":"a0","name":"Actor 0"}]}]"""))
    }

    @After
    fun tearDown() = server.stop()

    @Test
    fun actorsPageOnAndATappedActorListsTheirTitles() {
        // The main screen's actor row: its "show all" opens the actors list.
        val main = Robolectric.buildActivity(MainActivity::class.java, Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java)).setup().get()
        // The home feed loads asynchronously; until its sections arrive there is no row to tap.
        waitFor { (main.getFragment(0) as? HomeFragment)?.sections?.isNotEmpty() == true }
        val rows = (main.getFragment(0) as HomeFragment).binding!!.recyclerView
        rows.rowAt(0)
        (rows.findViewHolderForAdapterPosition(0) as SectionRowHolder).binding.showAllButton.performClick()
        val list = Robolectric.buildActivity(ActorsActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        // page counts the pages loaded, so 1 with loading over means the first page of 30 is in.
        waitFor { !list.loading && list.page == 1 }
        assertEquals(30, (list.actorsAdapter.items as List<*>).size)
        // An actor without a photo shows the initials of the name in the badge, as the home row does.
        val badge = list.binding.recycler.rowAt(0).findViewById<android.widget.TextView>(com.garvenix.orgs.R.id.actor_initials)!!
        waitFor { badge.isShown }
        // "Actor 0" gives the first letter of each word, A and 0.
        assertEquals("A0", badge.text.toString())
        // Scrolled to its end, the list asks for the next page.
        list.binding.recycler.rowAt(29)
        // 35 - 30 = 5 actors remain, so the second page brings the list to 35 and marks the end.
        waitFor { !list.loading && list.page == 2 }
        assertEquals(35, (list.actorsAdapter.items as List<*>).size)
        assertEquals(true, list.endReached)

        list.binding.recycler.rowAt(0).performClick()
        val opened = shadowOf(list).nextStartedActivity
        // The tapped row hands its actor's id to the next screen in the actor_id extra.
        assertEquals("a0", opened.getStringExtra("actor_id"))
        assertEquals("a0", ((list.actorsAdapter.items as List<*>)[0] as Actor).id)
        val actor = Robolectric.buildActivity(ActorActivity::class.java, opened).setup().get()
        waitFor { actor.creditsAdapter.sourceItems.isNotEmpty() }
        // Title 8 has no actors, so only 7 and 9 appear, in that order.
        assertEquals(listOf("7", "9"), actor.creditsAdapter.sourceItems.map { it.id })
        assertEquals("Actor 0", actor.binding.name.text.toString())
    }

    @Test
    fun aFailedLaterPageKeepsTheActorsShownAndOffersARetry() {
        val list = Robolectric.buildActivity(ActorsActivity::class.java, Intent(RuntimeEnvironment.getApplication(), ActorsActivity::class.java)).setup().get()
        waitFor { !list.loading && list.page == 1 }
        server.stop()
        // With the server stopped this second-page request fails.
        list.loadPage(reset = false)
        waitFor { !list.loading }
        assertEquals(30, (list.actorsAdapter.items as List<*>).size)
        // The first page is kept, and hasMore stays true so the next page can still be asked for.
        assertEquals(true, list.hasMore)
        assertEquals(android.view.View.VISIBLE, list.binding.recycler.visibility)
    }

    @Test
    fun aPullToRefreshShowsTheActorsCreditsOnce() {
        // Opened directly with an id, the page does not depend on the list screen.
        val intent = Intent(RuntimeEnvironment.getApplication(), ActorActivity::class.java).putExtra("actor_id", "a0")
        val actor = Robolectric.buildActivity(ActorActivity::class.java, intent).setup().get()
        waitFor { actor.creditsAdapter.sourceItems.isNotEmpty() }
        // The pull reaches the listener the screen gave its swipe layout.
        val refresh = actor.findViewById<androidx.swiperefreshlayout.widget.SwipeRefreshLayout>(com.garvenix.orgs.R.id.swipe_refresh)!!
        (androidx.swiperefreshlayout.widget.SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
            .get(refresh) as androidx.swiperefreshlayout.widget.SwipeRefreshLayout.OnRefreshListener).onRefresh()
        // The refresh runs as a child of the activity's lifecycleScope job, so no children left
        // means it has finished.
        waitFor { actor.lifecycleScope.coroutineContext.job.children.none() }
        // After the refresh the credits are still the two titles, not four.
        assertEquals(listOf("7", "9"), actor.creditsAdapter.sourceItems.map { it.id })
    }

    @Test
    fun aBlankActorAndAFailedListShowTheError() {
        val context = RuntimeEnvironment.getApplication()
        val actor = Robolectric.buildActivity(ActorActivity::class.java, Intent(context, ActorActivity::class.java)).setup().get()
        // With no actor_id extra the error shows at once, with no wait for a request.
        assertEquals(android.view.View.VISIBLE, actor.binding.errorView.visibility)
        assertEquals(0, actor.creditsAdapter.sourceItems.size)

        server.stop()
        val list = Robolectric.buildActivity(ActorsActivity::class.java, Intent(context, ActorsActivity::class.java)).setup().get()
        waitFor { !list.loading }
        assertEquals(0, (list.actorsAdapter.items as List<*>).size)
        // A failed first page leaves nothing to show: the list is hidden and the footer is shown.
        assertEquals(android.view.View.GONE, list.binding.recycler.visibility)
        assertEquals(android.view.View.VISIBLE, list.binding.footer.visibility)
    }
}
