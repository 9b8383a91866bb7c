/*
 * Hosts ChannelDirectoryFragment in a plain BaseActivity against a local API serving four
 * channels: two in directory tv with categories and countries, and two in emperor with neither.
 * pick opens a chip's dialog, lays out its window by hand, collects every CheckedTextView row from
 * the view tree, and clicks the one whose text matches the label. settled requires loading to be
 * finished and the sorted card titles to equal the expected list. The test then walks each picker
 * and its "all" option in turn.
 */
package app.channelfilter

import android.app.Application
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.CheckedTextView
import api.ApiServer
import app.jobs.BaseActivity
import com.garvenix.orgs.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.ConscryptMode
import org.robolectric.shadows.ShadowDialog
import testing.AppStart
import testing.TestApi

/** The channel directory section and its source, category and country pickers, against the API stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
class ChannelDirectoryTest {
    private lateinit var server: ApiServer
    /**
     * The controller is nullable so that tearDown pauses, stops and destroys the activity only
     * when a test built one.
     */
    private var controller: ActivityController<BaseActivity>? = null

    /**
     * Channels a and c share the title "Sport A" across two directories. Only a and b have
     * categories or countries, so those filters leave emperor channels out.
     */
    private val channels = """[
      {"id": "a", "directory": "tv", "type": "tv", "title": "Sport A", "categories": [{"id": 1, "title": "Sportz"}], "countries": [{"id": "eg", "code": "EG", "title": "Egyptia"}]},
      {"id": "b", "directory": "tv", "type": "tv", "title": "News B", "categories": [{"id": 2, "title": "Newz"}], "countries": [{"id": "sa", "code": "SA", "title": "Saudia"}]},
      {"id": "c", "directory": "emperor", "type": "tv", "title": "Sport A"},
      {"id": "d", "directory": "emperor", "type": "tv", "title": "Film D"}
    ]"""

    @Before
    fun setUp() {
        server = TestApi.start(mapOf("channels.json" to channels))
        AppStart.prepare()
    }

    @After
    fun tearDown() {
        // Each call is skipped when no activity was built.
        controller?.pause()?.stop()?.destroy()
        server.stop()
    }

    private fun waitFor(condition: () -> Boolean) {
        // The timeout here is 15 seconds, and idle() runs every task already posted instead of
        // advancing the clock.
        val end = System.currentTimeMillis() + 15_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    /**
     * Sorting makes the comparison independent of card order.
     */
    private fun ChannelDirectoryFragment.titles(): List<String> = channels.map { it.title }.sorted()

    /**
     * Requiring loading to be finished keeps a list that matches mid-load, before a filter
     * applies, from counting.
     */
    private fun ChannelDirectoryFragment.settled(titles: List<String>) = !loadingInProgress && titles() == titles

    /** Opens a picker by its chip and taps the option whose label is given. */
    private fun ChannelDirectoryFragment.pick(chip: Int, label: String) {
        requireView().findViewById<View>(chip)!!.performClick()
        // The latest dialog is the picker the chip click just opened.
        val root = ShadowDialog.getLatestDialog().window!!.decorView
        // Measuring and laying out the window by hand creates the rows before the tree is
        // searched.
        root.measure(1080, 1920); root.layout(0, 0, 1080, 1920)
        val rows = ArrayList<CheckedTextView>()
        fun collect(v: View) {
            if (v is CheckedTextView) rows += v
            (v as? ViewGroup)?.let { g -> (0 until g.childCount).forEach { collect(g.getChildAt(it)) } }
        }
        collect(root)
        // When the label is missing, the error lists the labels that were found.
        checkNotNull(rows.firstOrNull { it.text.toString() == label }) { "no $label in ${rows.map { it.text }}" }.performClick()
    }

    @Test
    fun listsChannelsAndFiltersBySourceCategoryAndCountry() {
        val host = Robolectric.buildActivity(BaseActivity::class.java).setup().also { controller = it }.get()
        // The pager makes the section by class name through the fragment factory.
        val fragment = host.supportFragmentManager.fragmentFactory
            .instantiate(host.classLoader, "app.channelfilter.ChannelDirectoryFragment") as ChannelDirectoryFragment
        // commitNow attaches the fragment before the wait begins.
        host.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        // Every source at once; the two "Sport A" channels are one card.
        waitFor { fragment.settled(listOf("Film D", "News B", "Sport A")) }

        // The chip ids do not match their pickers: directorySourceFilter lists categories,
        // directoryTypeFilter lists countries, and directoryCategoryFilter lists sources.
        fragment.pick(R.id.directorySourceFilter, "Newz")
        // Newz belongs only to channel b, so News B is the only card left.
        waitFor { fragment.settled(listOf("News B")) }
        fragment.pick(R.id.directorySourceFilter, fragment.getString(R.string.all_option))
        waitFor { fragment.settled(listOf("Film D", "News B", "Sport A")) }
        fragment.pick(R.id.directoryTypeFilter, "Egyptia")
        // Egyptia belongs only to channel a, so one Sport A card remains.
        waitFor { fragment.settled(listOf("Sport A")) }
        fragment.pick(R.id.directoryTypeFilter, fragment.getString(R.string.all_option))
        waitFor { fragment.settled(listOf("Film D", "News B", "Sport A")) }
        // The source chip narrows to one provider.
        fragment.pick(R.id.directoryCategoryFilter, fragment.buildFilterOptions().first { it.value == "emperor" }.label)
        // Emperor holds c and d, which show as Film D and Sport A.
        waitFor { fragment.settled(listOf("Film D", "Sport A")) }
        assertEquals("emperor", fragment.sourceKey)
    }
}
