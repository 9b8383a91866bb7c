/*
 * Drives CompaniesActivity and CompanyActivity under Robolectric against a local server with two
 * companies and three titles. Each title names its companies by id. The first test follows the
 * whole path. It waits for the list to load and checks the first row's counts. It then taps that
 * row, builds CompanyActivity from the intent it started, and switches between the movies and
 * series tabs. The second test covers the two failure cases: a CompanyActivity opened with no
 * company id, and a list opened after the server has stopped.
 */
package com.garvenix.orgs.ui.company

import android.content.Intent
import api.ApiServer
import com.garvenix.orgs.GarveNixApp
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

/** The companies list comes from the API stand-in and a tapped company shows its movies and series. */
@RunWith(RobolectricTestRunner::class)
@Config(application = GarveNixApp::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
class CompaniesTest {
    private lateinit var server: ApiServer

    @Before
    fun setUp() {
        // Company 1 owns titles 7 (movie) and 8 (serie), and company 2 owns 8 and 9 (movie). These
        // are the ids and counts the assertions below expect.
        server = TestApi.start(mapOf(
            "companies.json" to """[{"id":1,"name":"North Pictures"},{"id":2,"name":"Delta Studio"}]""",
            "posters.json" to """[{"id":"7","type":"movie","title":"Harbor","companies":[1]},
                {"id":"8","type":"serie","title":"Meadow","companies":[1,2]},{"id":"9","type":"movie","title":"Quay","companies":[2]}]"""))
    }

    @After
    fun tearDown() = server.stop()

    @Test
    fun companiesListOpensOneWithItsMoviesAndSeriesTabs() {
        val intent = Intent(RuntimeEnvironment.getApplication(), CompaniesActivity::class.java)
        val list = Robolectric.buildActivity(CompaniesActivity::class.java, intent).setup().get()
        // The list counts as loaded once isLoading is false and there is at least one item.
        waitFor { !list.isLoading && (list.adapter.items as List<*>).isNotEmpty() }
        assertEquals(2, (list.adapter.items as List<*>).size)
        // After a successful load the list reports its data as cached.
        assertEquals(true, list.isCached)

        val row = list.binding.recycler.rowAt(0)
        // North Pictures' row counts its titles, Harbor (a movie) and Meadow (a series).
        assertEquals("2 titles · 1 movies · 1 series", (list.binding.recycler.getChildViewHolder(row) as app.company.CompanyViewHolder).binding.subtitle.text.toString())
        // Tapping the row starts CompanyActivity, and shadowOf(list).nextStartedActivity hands
        // back that intent.
        row.performClick()
        val opened = shadowOf(list).nextStartedActivity
        // getIntExtra returns 0 when the extra is absent, so 1 proves the first company's id was
        // passed.
        assertEquals(1, opened.getIntExtra("company_id", 0))
        val company = Robolectric.buildActivity(CompanyActivity::class.java, opened).setup().get()
        waitFor { company.companyDetail != null }
        // The movies tab comes first and shows only company 1's movie, 7; the series tab then
        // shows only 8.
        assertEquals(listOf("7"), company.adapter.sourceItems.map { it.id })
        company.binding.seriesTab.performClick()
        assertEquals(listOf("8"), company.adapter.sourceItems.map { it.id })
    }

    @Test
    fun noCompanyIdShowsTheEmptyViewAndAFailedListItsError() {
        val context = RuntimeEnvironment.getApplication()
        // Without a company_id the screen shows its empty view and never sets companyDetail.
        val company = Robolectric.buildActivity(CompanyActivity::class.java, Intent(context, CompanyActivity::class.java)).setup().get()
        assertEquals(android.view.View.VISIBLE, company.binding.emptyView.visibility)
        assertEquals(null, company.companyDetail)

        // Stopping the server first makes the list's load fail. The failed list shows its footer
        // and hides the recycler.
        server.stop()
        val list = Robolectric.buildActivity(CompaniesActivity::class.java, Intent(context, CompaniesActivity::class.java)).setup().get()
        waitFor { !list.isLoading }
        assertEquals(android.view.View.VISIBLE, list.binding.footer.visibility)
        assertEquals(android.view.View.GONE, list.binding.recycler.visibility)
    }
}
