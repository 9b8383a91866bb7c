/*
 * Opens the main screen against a local API whose home feed has three sections, then detaches and
 * reattaches the ad card's container while its ad is still loading. setUp replaces AdManager's
 * shared config with one parsed from AdsTest.ADS, and tearDown restores the saved one. waitFor
 * advances the main looper 50 ms at a time, sleeps briefly so background work can finish, and
 * throws after ten seconds.
 */
package app.ads

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import api.ApiServer
import app.home.FrameViewHolder
import app.home.HomeFragment
import com.garvenix.orgs.ui.MainActivity
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.ConscryptMode
import testing.TestApi

/** The feed's ad card: an unfilled card that leaves the window and comes back asks for its ad again. */
@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
class AdContainerAttachTest {
    private lateinit var server: ApiServer
    private lateinit var saved: Snap

    @Before
    fun setUp() {
        server = TestApi.start(mapOf(
            "posters.json" to """[{"id":"101","type":"movie","title":"Harbor"}]""",
            "home.json" to """[{"id":1,"title":"A","ids":["101"]},{"id":2,"title":"B","ids":["101"]},{"id":3,"title":"C","ids":["101"]}]""",
            "ads.json" to AdsTest.ADS))
        saved = AdManager.config
        // The config is parsed with the current time, so it counts as fresh and no refetch
        // replaces it during the test.
        AdManager.config = AdManager.parseConfig(System.currentTimeMillis(), AdsTest.ADS)!!
    }

    @After
    fun tearDown() {
        AdManager.config = saved
        server.stop()
    }

    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(10)
        }
    }

    @Test
    fun anUnfilledCardBackOnScreenLoadsItsAdAgain() {
        val main = Robolectric.buildActivity(MainActivity::class.java, Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java)).setup().get()
        // The feed is ready only once all three sections from home.json have arrived.
        waitFor { (main.getFragment(0) as? HomeFragment)?.sections?.size == 3 }
        val home = main.getFragment(0) as HomeFragment
        val list = home.binding!!.recyclerView
        fun layout() {
            // An exact 1080 by 4000 size makes room to lay out every row. With an interval of 2,
            // position 2 is the ad card: S0, S1, card, S2.
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
            list.layout(0, 0, 1080, 4000)
        }
        layout()
        // The card is bound again: its ad load is in flight (the stand-in answers on the next loop turn).
        home.sectionAdapter.notifyItemChanged(2)
        layout()
        val container = (list.findViewHolderForAdapterPosition(2) as FrameViewHolder).binding.container
        // This is the load state captured while the request is still in flight, and it is compared
        // against the state after reattaching.
        val loading = AdManager.containerStates[container]!!
        val card = container.parent as ViewGroup
        card.removeView(container)
        // Taking the container off its card removes its key right away, so the unfinished load no
        // longer belongs to it.
        assertTrue(AdManager.containerKeys[container] == null)
        card.addView(container)
        // A different state object after re-adding shows that reattaching started a new load
        // rather than reusing the pending one.
        assertNotSame(loading, AdManager.containerStates[container])
        assertTrue(AdManager.containerKeys[container] != null)
    }
}
