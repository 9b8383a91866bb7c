/*
 * Drives MainActivity's home fragment against TestApi in two ways. The first test scrolls to "Row
 * 5" and then saves a progress entry between pause and resume, so that the "Continue" carry row
 * appears above; it then checks that the same section is still the first one visible. The second
 * test serves 25 posters with a row that lists four, and scrolls the row's inner list to its end
 * twice. It expects the row to grow to 20 items and then to all 25, in catalog order. tearDown
 * removes the progress entry the first test writes.
 */
package app.home

import android.content.Intent
import android.os.Looper
import androidx.recyclerview.widget.LinearLayoutManager
import api.ApiServer
import app.library.LibraryStorage
import app.library.SessionStore
import com.garvenix.orgs.data.Library
import com.garvenix.orgs.ui.MainActivity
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

/** The home list comes back to the section it was left at (ScrollToSectionTask kind 0). */
@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
class HomeScrollTest {
    /**
     * Nullable, so tearDown can skip a server that was never started.
     */
    private var server: ApiServer? = null

    @After
    fun tearDown() {
        server?.stop()
        // The progress entry is stored under the account-scoped key, so it is removed under that
        // same key.
        SessionStore.sp.edit().remove(SessionStore.accountKey("lib_progress_v1")).commit()
    }

    @Test
    fun aCarryRowThatAppearsAboveKeepsTheListOnItsSection() {
        // Rows 2 to 6 each list poster 101 and follow the "Continue" carry row, which has no ids
        // of its own.
        val rows = (2..6).joinToString(",") { """{"id":$it,"title":"Row $it","viewType":"row","ids":["101"]}""" }
        server = TestApi.start(mapOf("posters.json" to """[{"id":"101","type":"movie","title":"Harbor"}]""",
            "home.json" to """[{"id":1,"title":"Continue","viewType":"row","itemsType":"carry"},$rows]"""))
        val controller = Robolectric.buildActivity(MainActivity::class.java, Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java)).setup()
        // Waits until position 3 exists before scrolling to it.
        waitFor { ((controller.get().getFragment(0) as? HomeFragment)?.binding?.recyclerView?.adapter?.itemCount ?: 0) >= 5 }
        val home = controller.get().getFragment(0) as HomeFragment
        val lm = home.binding!!.recyclerView.layoutManager as LinearLayoutManager
        // Offset 0 puts the item at position 3 at the top of the list; the expected key shows that
        // this item is Row 5 before any progress is saved.
        lm.scrollToPositionWithOffset(3, 0)
        // Running the main looper lays out the scroll, so that findFirstVisibleItemPosition
        // reflects it.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("t:Row 5|poster", home.sectionAdapter.sectionKeyAt(lm.findFirstVisibleItemPosition()))

        // The progress is saved while the activity is paused, so the reload on resume picks it up.
        controller.pause()
        LibraryStorage.saveProgress(SessionStore.accountKey("lib_progress_v1"), listOf(
            Library.Progress(id = "101", type = "movie", title = "Harbor", pos = 60_000, dur = 1_000_000, at = System.currentTimeMillis())))
        controller.resume()
        shadowOf(Looper.getMainLooper()).idle()

        // Continue is now the first section item, which means a row was inserted ahead of Row 5.
        assertEquals("Continue", home.sectionAdapter.items.filterIsInstance<HomeSectionItem>().first().section.title)
        // The same key at the first visible position means the list moved along with the inserted
        // row.
        assertEquals("t:Row 5|poster", home.sectionAdapter.sectionKeyAt(lm.findFirstVisibleItemPosition()))
    }

    /** A poster row scrolled to its end appends the catalog's pages (HomePosterAppender through HomeFragment.prefetchPosters). */
    @Test
    fun aPosterRowScrolledToItsEndAppendsTheNextPages() {
        val posters = (1..25).joinToString(",") { """{"id":"p$it","type":"movie","title":"Title $it"}""" }
        server = TestApi.start(mapOf("posters.json" to "[$posters]",
            "home.json" to """[{"id":1,"title":"New","viewType":"row","ids":["p1","p2","p3","p4"]}]"""))
        val controller = Robolectric.buildActivity(MainActivity::class.java, Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java)).setup()
        // Waits until the first adapter position is bound to a SectionRowHolder.
        waitFor { (controller.get().getFragment(0) as? HomeFragment)?.binding?.recyclerView?.findViewHolderForAdapterPosition(0) is SectionRowHolder }
        val home = controller.get().getFragment(0) as HomeFragment
        // The holder is looked up on each call instead of being kept in a variable.
        fun row() = home.binding!!.recyclerView.findViewHolderForAdapterPosition(0) as SectionRowHolder
        // At first only the four ids the section lists are shown.
        assertEquals(4, row().itemsAdapter.itemCount)

        // A large horizontal scroll reaches the end of the row, which should bring in more
        // posters.
        row().binding.posterList.scrollBy(100_000, 0)
        waitFor { row().itemsAdapter.itemCount == 20 }
        row().binding.posterList.scrollBy(100_000, 0)
        waitFor { row().itemsAdapter.itemCount == 25 }
        // The ids p1 to p25 in order show that the appended pages follow the catalog without
        // repeating the first four.
        assertEquals((1..25).map { "p$it" }, row().itemsAdapter.items.map { (it as com.garvenix.orgs.data.model.Poster).id })
    }
}
