/*
 * Drives the movies catalog page and the section screen under Robolectric against a local API
 * server seeded with 35 generated movies and one series. Each test builds its screen, then polls
 * with waitFor until the loading flags settle before it asserts on the adapter's source items. The
 * first test pages, filters by a genre chip and then sorts, so each later count relies on the
 * earlier genre filter still being applied. The second test checks that paging stops and that an
 * empty result hides the list.
 */
package com.garvenix.orgs.ui.catalog

import android.content.Intent
import api.ApiServer
import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import com.garvenix.orgs.GarveNixApp
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.ConscryptMode
import testing.TestApi
import testing.rowAt
import testing.waitFor
import ui.filter.CatalogCallback
import ui.filter.FilterClickListener
import ui.filter.FilterFragment
import ui.filter.FilterPanel

/** The movies section of the main screen (and a section screen) pages its catalog, filters it by a genre chip and sorts it from the filter sheet. */
@RunWith(RobolectricTestRunner::class)
@Config(application = GarveNixApp::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
class CatalogSectionTest {
    private lateinit var server: ApiServer

    @Before
    fun setUp() {
        // 35 movies p0..p34 titled T34..T00; even ones are dramas (3), odd ones comedies (4).
        val posters = (0 until 35).joinToString(",") { i ->
            val genre = if (i % 2 == 0) """{"id":3,"title":"Drama"}""" else """{"id":4,"title":"Comedy"}"""
            """{"id":"p$i","type":"movie","title":"T%02d","genres":[$genre]}""".format(34 - i)
        }
        // The series s1 has no genres, so a movie query counts only the 35 generated posters.
        server = TestApi.start(mapOf("posters.json" to "[$posters,{\"id\":\"s1\",\"type\":\"serie\",\"title\":\"Show\"}]"))
    }

    @After
    fun tearDown() = server.stop()

    /** The movies page as MainActivity's pager makes it: by class name through the fragment factory, kind "movie". */
    private fun moviesPage(): FilterFragment {
        // The fragment goes into a bare FragmentActivity, so the page is tested outside
        // MainActivity.
        val host = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val fragment = host.supportFragmentManager.fragmentFactory.instantiate(host.classLoader, "ui.filter.FilterFragment")
        fragment.arguments = Bundle().apply { putString("kind", "movie") }
        host.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment, "f1").commitNow()
        return fragment as FilterFragment
    }

    @Test
    fun moviesSectionPagesFiltersByGenreAndSorts() {
        val section = moviesPage()
        waitFor { !section.loadingMore && section.genreAdapterData.sourceItems.size == 30 }
        // The next page adds the remaining 5 posters to the first 30, which makes 35 and reaches
        // the end.
        section.loadPosters(false)
        waitFor { !section.loadingMore }
        assertEquals(35, section.genreAdapterData.sourceItems.size)
        assertTrue(section.reachedEnd)

        // The genre strip: All, Drama, Comedy.
        waitFor { section.genreAdapter.itemCount == 3 }
        // Row 2 is the Comedy chip, which holds the 17 odd ids p1 to p33, with p1 first in server
        // order.
        section.binding!!.genreRecycler.rowAt(2).performClick()
        waitFor { !section.loadingMore && section.genreAdapterData.sourceItems.size == 17 }
        assertEquals("p1", section.genreAdapterData.sourceItems.first().id)

        // The filter sheet with the facets of the section's kind: sort by title and apply.
        val sheet = FilterPanel(section, section.contentKind(), section.filters, CatalogCallback(section, 1))
        sheet.popup.setContentView(sheet.binding.root)
        sheet.bindFilters()
        sheet.popup.show()
        // The search fills catalogFacets, which is polled for on the next line.
        sheet.search(false)
        waitFor { sheet.catalogFacets != null }
        assertEquals(listOf(3, 4), sheet.catalogFacets!!.genres.map { it.id })
        // Child 4 of the sort group selects title order, as the next assertion confirms.
        sheet.binding.sortGroup.getChildAt(4).performClick()
        assertEquals("title", sheet.filters.order)
        FilterClickListener(sheet, 9).onClick(sheet.binding.applyButton)
        // p33 is titled T01, the lowest comedy title, since p34 (T00) is a drama; the count stays
        // 17.
        waitFor { !section.loadingMore && section.genreAdapterData.sourceItems.first().id == "p33" }
        assertEquals(17, section.genreAdapterData.sourceItems.size)
    }

    @Test
    fun aSectionScreenPagesUntilAnEmptyPage() {
        val context = RuntimeEnvironment.getApplication()
        // The section asks for the movie kind, genre 4 and title order, so it expects the 17
        // comedies with p33 first.
        val activity = Robolectric.buildActivity(SectionActivity::class.java, SectionActivity.newIntent(context, "Comedy", "movie", "4", "title")).setup().get()
        waitFor { !activity.loading }
        assertEquals(17, activity.adapter.sourceItems.size)
        assertEquals("p33", activity.adapter.sourceItems.first().id)
        // A second load adds nothing, so the count stays 17 and endReached turns true.
        activity.loadItems(false)
        waitFor { !activity.loading }
        assertEquals(17, activity.adapter.sourceItems.size)
        assertTrue(activity.endReached)

        // The only series, s1, carries no genre 3, so the list comes back empty.
        val none = Robolectric.buildActivity(SectionActivity::class.java, SectionActivity.newIntent(context, "None", "serie", "3", "created")).setup().get()
        waitFor { !none.loading }
        assertEquals(0, none.adapter.sourceItems.size)
        assertEquals(android.view.View.GONE, none.binding.recycler.visibility)
    }
}
