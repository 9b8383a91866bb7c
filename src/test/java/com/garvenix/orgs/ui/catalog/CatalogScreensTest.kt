/*
 * Walks from the main screen into the catalog screens under Robolectric, each test starting the
 * test API server through open with a generated set of movies and a home.json layout. Helpers tap
 * a home row's show all or a browse button, follow the started intent, and build the next
 * activity, waiting until its loading ends. FilterFragment on the movies tab is narrowed through
 * the filter sheet, checked for its empty and error states, and reloaded when the server gains a
 * title. Several checks measure and lay views out at 1080x1920 first, since Robolectric gives them
 * no size otherwise and RecyclerViews create no rows.
 */
package com.garvenix.orgs.ui.catalog

import android.content.Intent
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.ScrollView
import androidx.recyclerview.widget.RecyclerView
import api.ApiServer
import app.home.HomeFragment
import app.home.SectionRowHolder
import app.ui2.AnchoredOverlays
import app.ui2.PosterRow
import android.os.Looper
import java.time.Duration
import androidx.recyclerview.widget.GridLayoutManager
import com.garvenix.orgs.ui.MainActivity
import com.garvenix.orgs.ui.actor.ActorActivity
import com.garvenix.orgs.ui.actor.ActorsActivity
import com.garvenix.orgs.ui.home.QuickBrowseActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.ConscryptMode
import testing.TestApi
import testing.rowAt
import testing.waitFor
import ui.filter.FilterFragment

/** The catalog screens reached from the main screen: a row's "show all", the movies tab, the actors row, a genre button. */
@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
class CatalogScreensTest {
    /**
     * Set by open, or directly in the failure test; tearDown stops whichever server is current.
     */
    private lateinit var server: ApiServer

    /** Six (or [count]) movies m0..m5: even ones dramas (3), odd ones comedies (4); m0 and m3 French, the rest Italian; m0 and m1 star actor a1. */
    private fun open(home: String, count: Int = 6): MainActivity {
        // With the default six: m0 French drama, m1 Italian comedy, m2 Italian drama, m3 French
        // comedy, m4 Italian drama, m5 Italian comedy; only m0 and m1 cast a1.
        val posters = (0 until count).joinToString(",") { i ->
            val genre = if (i % 2 == 0) """{"id":3,"title":"Drama","main":1}""" else """{"id":4,"title":"Comedy","main":1}"""
            val country = if (i % 3 == 0) """{"id":"fr","title":"France","code":"FR"}""" else """{"id":"it","title":"Italy","code":"IT"}"""
            val cast = if (i < 2) """[{"id":"a1","name":"Ann"}]""" else "[]"
            """{"id":"m$i","type":"movie","title":"T$i","genres":[$genre],"countries":[$country],"actors":$cast}"""
        }
        // The home layout differs per test, so it is passed in rather than fixed here.
        server = TestApi.start(mapOf("posters.json" to "[$posters]", "home.json" to home))
        // The activity is built right after the server starts, so its first requests reach this
        // server.
        return Robolectric.buildActivity(MainActivity::class.java, Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java)).setup().get()
    }

    @After
    fun tearDown() = server.stop()

    private fun layout(view: View) {
        // Exact specs give the view the full 1080x1920 size, so children get real heights and
        // RecyclerViews bind their rows.
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        view.layout(0, 0, 1080, 1920)
    }

    /** The home feed's row [position], laid out. */
    private fun homeRow(main: MainActivity, position: Int): SectionRowHolder {
        // The home feed arrives asynchronously; its rows exist only once sections is filled.
        waitFor { (main.getFragment(0) as? HomeFragment)?.sections?.isNotEmpty() == true }
        val list = (main.getFragment(0) as HomeFragment).binding!!.recyclerView
        layout(list)
        // The cast fails the test if the row at position is not a section row.
        return list.findViewHolderForAdapterPosition(position) as SectionRowHolder
    }

    private fun section(intent: Intent): SectionActivity {
        // Fails early if the tap led anywhere but SectionActivity.
        assertEquals(SectionActivity::class.java.name, intent.component!!.className)
        val section = Robolectric.buildActivity(SectionActivity::class.java, intent).setup().get()
        waitFor { !section.loading }
        return section
    }

    @Test
    fun aRowsShowAllOpensItsSectionWithRowsAndNoCover() {
        val main = open("""[{"id":1,"title":"All","viewType":"row","ids":["m0","m1"]}]""")
        homeRow(main, 0).binding.showAllButton.performClick()
        val section = section(shadowOf(main).nextStartedActivity)
        // The row names only m0 and m1, yet show all lists all six movies.
        assertEquals(6, section.adapter.itemCount)
        // No overlay is anchored on the page loader, meaning the loaded section is not covered.
        assertNull(AnchoredOverlays.overlays[section.binding.pageLoader])
    }

    @Test
    fun theMoviesTabGivesItsPostersTheRoom() {
        val main = open("""[{"id":1,"title":"All","viewType":"row","ids":["m0"]}]""")
        // The tab tap is ignored until startup has carried on, so the test waits for it.
        waitFor { main.startupContinued }
        main.binding.secondItem.performClick()
        // The genre strip shows above the grid.
        waitFor { (main.getFragment(1) as? FilterFragment)?.let { !it.loadingMore && it.genreAdapterData.sourceItems.size == 6 && it.binding?.genreRecycler?.visibility == View.VISIBLE } == true }
        val movies = main.getFragment(1) as FilterFragment
        layout(movies.binding!!.root)
        // A positive height and bound children mean the poster grid got room below the genre
        // strip.
        assertTrue(movies.binding!!.postersRecycler.height > 0)
        assertTrue(movies.binding!!.postersRecycler.childCount > 0)
    }

    @Test
    fun theActorsRowsShowAllListsTheCastAndAnActorsPageUncovers() {
        val main = open("""[{"id":1,"title":"Cast","viewType":"row","itemsType":"actor","actors":[{"id":"a1","name":"Ann"}]}]""")
        homeRow(main, 0).binding.showAllButton.performClick()
        val opened = shadowOf(main).nextStartedActivity
        assertEquals(ActorsActivity::class.java.name, opened.component!!.className)
        val list = Robolectric.buildActivity(ActorsActivity::class.java, opened).setup().get()
        waitFor { !list.loading && list.page == 1 }
        list.binding.recycler.rowAt(0).performClick()
        val actor = Robolectric.buildActivity(ActorActivity::class.java, shadowOf(list).nextStartedActivity).setup().get()
        // Ann is cast in m0 and m1, so two credits.
        waitFor { actor.creditsAdapter.sourceItems.size == 2 }
        // No overlay is anchored on the progress bar once the credits are in.
        assertNull(AnchoredOverlays.overlays[actor.binding.progressBar])
    }

    /** Opens the quick browse screen of home button [index] and taps its facet button [pick] of [count]. */
    private fun browse(main: MainActivity, index: Int, count: Int, pick: Int): SectionActivity {
        val buttons = homeRow(main, 0).binding.posterList as RecyclerView
        layout(buttons)
        buttons.findViewHolderForAdapterPosition(index)!!.itemView.performClick()
        val browse = Robolectric.buildActivity(QuickBrowseActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        val root = browse.findViewById<View>(android.R.id.content) as android.view.ViewGroup
        // The screen's layout is reached by position: the content root's first child, its third
        // child as a ScrollView, and that scroll view's only child, which holds the facet buttons.
        val grid = ((root.getChildAt(0) as LinearLayout).getChildAt(2) as ScrollView).getChildAt(0) as LinearLayout
        // The facet buttons appear only after the catalog has loaded; count is how many there
        // should be.
        waitFor { grid.childCount == count }
        grid.getChildAt(pick).performClick()
        return section(shadowOf(browse).nextStartedActivity)
    }

    @Test
    fun theGenresAndCountriesButtonsListTheFacetsAndOneOpensItsTitles() {
        val main = open("""[{"id":1,"title":"Browse","itemsType":"buttons","buttons":[{"id":"g","label":"Genres","actionType":"screen","actionValue":"genres"},
            {"id":"c","label":"Countries","actionType":"screen","actionValue":"countries"}]}]""")
        // Button 0 lists the genres, where index 1 is Comedy, so the odd movies m1, m3 and m5.
        val comedies = browse(main, 0, 2, 1)
        assertEquals(listOf("m1", "m3", "m5"), comedies.adapter.sourceItems.map { it.id })
        // Button 1 lists the countries, where index 0 is France: m0 and m3.
        val france = browse(main, 1, 2, 0)
        assertEquals(listOf("m0", "m3"), france.adapter.sourceItems.map { it.id })
        // Each section is titled with the genre or country picked.
        assertEquals(listOf("Comedy", "France"), listOf(comedies, france).map { it.binding.titleView.text.toString() })
    }

    /** The movies tab of [count] titles, narrowed through the top bar's filter sheet to its second country (Italy) and first genre (Drama). */
    private fun italianDramas(count: Int): FilterFragment {
        val main = open("""[{"id":1,"title":"All","viewType":"row","ids":["m0"]}]""", count)
        waitFor { main.startupContinued }
        main.binding.secondItem.performClick()
        // Every title has to be in before the sheet opens, so the narrowed list can be told apart
        // by its size.
        waitFor { (main.getFragment(1) as? FilterFragment)?.let { !it.loadingMore && it.genreAdapterData.sourceItems.size == count } == true }
        val movies = main.getFragment(1) as FilterFragment
        // The top bar's filter button opens the movies' sheet.
        main.filterButton.performClick()
        // The filter button attached the sheet as the fragment's operationLock; the !! fails the
        // test if it did not.
        val sheet = movies.operationLock!!
        // The sheet loads its facets from the catalog asynchronously.
        waitFor { sheet.catalogFacets != null }
        assertEquals(listOf("fr", "it"), sheet.catalogFacets!!.countries.map { it.id })

        sheet.binding.countryButton.performClick()
        // A search no country matches says so; emptied, it lists them all again.
        val search = sheet.dialog!!.binding.searchInput.apply { setText("Spain") }
        // "Spain" matches neither France nor Italy, so the empty label shows the not-found text.
        assertEquals(View.VISIBLE to main.getString(com.garvenix.orgs.R.string.content_not_found), sheet.dialog!!.binding.emptyLabel.run { visibility to text.toString() })
        search.setText("")
        sheet.dialog!!.binding.recycler.rowAt(1).performClick()
        // Row 1 of the full country list is Italy, stored by its id "it".
        assertEquals(setOf("it"), sheet.filters.countries)
        sheet.binding.genreButton.performClick()
        sheet.dialog!!.binding.recycler.rowAt(0).performClick()
        // Row 0 of the genres is Drama, stored by its id 3 as a string.
        assertEquals(setOf("3"), sheet.filters.genres)
        sheet.binding.applyButton.performClick()
        // A size different from count means the filtered load has replaced the full list.
        waitFor { !movies.loadingMore && movies.genreAdapterData.sourceItems.size != count }
        return movies
    }

    @Test
    fun aCountryFacetAndAGenreNarrowTheMovies() {
        // Of the six, Italian dramas are m2 and m4; m0 is a drama but French.
        assertEquals(listOf("m2", "m4"), italianDramas(6).genreAdapterData.sourceItems.map { it.id })
    }

    @Test
    fun aFilterNoTitleMatchesShowsTheEmptyStatesWords() {
        // m0 is a French drama, m1 an Italian comedy: no Italian drama.
        val movies = italianDramas(2)
        assertEquals(0, movies.genreAdapterData.sourceItems.size)
        layout(movies.binding!!.root)
        // The empty state's first child is the text; laying out the root first gives it a height.
        val words = movies.binding!!.emptyState.getChildAt(0) as TextView
        assertEquals(movies.getString(com.garvenix.orgs.R.string.search_no_results), words.text.toString())
        assertTrue(words.isShown && words.height > 0)
    }

    @Test
    fun aFailedMoviesLoadShowsTheErrorAndItsRetryListsTheTitles() {
        // The app starts while the server can't be reached.
        server = TestApi.start()
        val port = server.port()
        server.stop()
        val main = Robolectric.buildActivity(MainActivity::class.java, Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java)).setup().get()
        main.binding.secondItem.performClick()
        waitFor { (main.getFragment(1) as? FilterFragment)?.binding?.errorView?.visibility == View.VISIBLE }
        val movies = main.getFragment(1) as FilterFragment
        // Runs pending main-thread work so the error view is fully updated before layout.
        shadowOf(Looper.getMainLooper()).idle()
        layout(movies.binding!!.root)
        val retry = movies.binding!!.retryButton
        assertTrue((movies.binding!!.errorView.getChildAt(0) as TextView).let { it.isShown && it.text.isNotEmpty() })
        assertTrue(retry.isShown && retry.height > 0)

        val dir = java.nio.file.Files.createTempDirectory("api")
        dir.resolve("posters.json").toFile().writeText("""[{"id":"m9","type":"movie","title":"T9","genres":[],"countries":[]}]""")
        // A new server on the same port, serving only m9 from a temp directory, so the retry
        // reaches it at the address the app already uses.
        server = ApiServer(dir, port).start()
        retry.performClick()
        waitFor { movies.genreAdapterData.sourceItems.isNotEmpty() }
        assertEquals(listOf("m9"), movies.genreAdapterData.sourceItems.map { it.id })
        // Once the retry has loaded, the error view is hidden again.
        assertTrue(!movies.binding!!.errorView.isShown)
    }

    @Test
    fun aNewCatalogRevisionReloadsTheMoviesInPlace() {
        // 29 titles give the grid enough rows to scroll past m0.
        val main = open("""[{"id":1,"title":"All","viewType":"row","ids":["m0"]}]""", count = 29)
        waitFor { main.startupContinued }
        main.binding.secondItem.performClick()
        waitFor { (main.getFragment(1) as? FilterFragment)?.let { !it.loadingMore && it.genreAdapterData.sourceItems.size == 29 } == true }
        val movies = main.getFragment(1) as FilterFragment
        val grid = movies.binding!!.postersRecycler
        val manager = grid.layoutManager as GridLayoutManager
        // Scrolling 150 pixels and running the looper moves the first visible poster off m0.
        grid.scrollBy(0, 150)
        shadowOf(Looper.getMainLooper()).idle()
        val shown = (movies.genreAdapterData.rows[manager.findFirstVisibleItemPosition()] as PosterRow).poster.id
        // top is the row's offset from the grid's top edge, compared again after the reload.
        val top = manager.findViewByPosition(manager.findFirstVisibleItemPosition())!!.top
        // The grid height is in the message to show why no scroll happened if the check fails.
        assertTrue("grid h=${grid.height}", shown != "m0")

        // The server gains a title; the next revision poll (a minute on) hands its new revision to
        // the screen, whose restoring load keeps the poster it showed where it was.
        server.addPoster("""{"id":"new","type":"movie","title":"New","genres":[],"countries":[]}""")
        // Moving the main looper's clock 61 seconds on passes the one-minute revision poll.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61))
        // 29 + 1 = 30 titles once the reload has finished.
        waitFor { !movies.loadingMore && movies.genreAdapterData.sourceItems.size == 30 }
        // The new title sorts first.
        assertEquals("new", movies.genreAdapterData.sourceItems[0].id)
        val row = movies.genreAdapterData.rows.indexOfFirst { it is PosterRow && it.poster.id == shown }
        // The poster shown before the reload is found in the new rows and sits at the same offset
        // from the top.
        assertEquals(top, manager.findViewByPosition(row)!!.top)
    }
}
