package com.garvenix.orgs.ui.radio

import android.content.Intent
import android.os.Looper
import android.view.View
import androidx.media3.common.Player
import api.ApiServer
import app.channelfilter.ChannelDirectoryFragment
import com.garvenix.orgs.R
import com.garvenix.orgs.data.model.Channel
import com.garvenix.orgs.ui.MainActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.ConscryptMode
import radio.RadioSession
import testing.TestApi
import testing.WavServer
import testing.rowAt

/** The radio screen: its stations from the API stand-in, one played in RadioService, reactions. */
@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
class RadioActivityTest {
    private lateinit var media: WavServer
    private lateinit var api: ApiServer
    private var controller: ActivityController<RadioActivity>? = null
    private var main: ActivityController<MainActivity>? = null

    @Before
    fun setUp() {
        media = WavServer()
        api = TestApi.start(mapOf("channels.json" to """[
            {"id":"r1","directory":"radio","title":"Radio One","views":5,"sources":[{"id":1,"title":"128k","url":"${media.url("/missing.mp3")}"},{"id":2,"title":"64k","url":"${media.url("/r1.wav")}"}]},
            {"id":"r2","directory":"radio","title":"Radio Two","sources":[{"id":1,"url":"${media.url("/r2.wav")}"}]},
            {"id":"t1","directory":"tv","title":"Not radio","sources":[{"id":1,"url":"${media.url("/t1.wav")}"}]}]"""))
    }

    @After
    fun tearDown() {
        controller?.pause()?.stop()?.destroy()
        main?.destroy()
        RadioSession.release(RuntimeEnvironment.getApplication())
        api.stop()
        media.stop()
    }

    /** The view of a row that takes its taps (the row itself or its first child with a click listener). */
    private fun tapped(view: View): View = if (view.hasOnClickListeners() || view !is android.view.ViewGroup) view
        else (0 until view.childCount).map { tapped(view.getChildAt(it)) }.firstOrNull { it.hasOnClickListeners() } ?: view

    /** From the launcher's main screen: Channels, its Radio tab, the station's row. */
    private fun open(title: String): RadioActivity {
        val home = Robolectric.buildActivity(MainActivity::class.java, Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java)).setup().also { main = it }.get()
        home.binding.fifthItem.performClick()
        waitFor { home.getFragment(4)?.view != null }
        val channels = home.getFragment(4) as ChannelDirectoryFragment
        channels.requireView().findViewById<View>(R.id.directoryChangeTv)!!.performClick()
        waitFor { channels.channelAdapter.itemCount == 2 }
        tapped(channels.binding!!.recycler.rowAt(channels.channelAdapter.differ.currentList.indexOfFirst { it.channel?.title == title })).performClick()
        main!!.pause().stop()
        return Robolectric.buildActivity(RadioActivity::class.java, shadowOf(home).nextStartedActivity).setup().also { controller = it }.get()
    }

    /** A control the user can see: laid out on a 1080 x 1920 screen, shown, not empty and inside it. */
    private fun visible(activity: RadioActivity, view: View): View {
        activity.window.decorView.apply { measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY)); layout(0, 0, 1080, 1920) }
        val at = IntArray(2).also { view.getLocationInWindow(it) }
        assertTrue(view.isShown && view.width > 0 && view.height > 0 && at[1] + view.height <= 1920)
        return view
    }

    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!condition() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50))
            Thread.sleep(20)
        }
        assertTrue("timed out: requested ${media.requested}, session ${RadioSession.channel?.id} ${RadioSession.queue} ${RadioSession.player?.playbackState} ${RadioSession.player?.playerError?.cause}", condition())
    }

    @Suppress("UNCHECKED_CAST")
    private fun stations(activity: RadioActivity) = (activity.channelAdapter.items as List<Channel>).map { it.id }

    /** One test: the session is one process-wide player, which a second test's screen would find released. */
    @Test
    fun listsStationsPlaysOneInTheServiceAndReacts() {
        val activity = open("Radio One")
        waitFor { activity.channel?.title == "Radio One" && stations(activity).isNotEmpty() && activity.reactionResult != null }
        assertEquals(listOf("r2"), stations(activity))
        // The first stream fails, so the session moves on to the second.
        waitFor { RadioSession.player?.playbackState in listOf(Player.STATE_READY, Player.STATE_ENDED) }
        assertEquals(media.url("/r1.wav"), RadioSession.player!!.currentMediaItem!!.localConfiguration!!.uri.toString())
        val started = shadowOf(RuntimeEnvironment.getApplication()).nextStartedService
        assertEquals(RadioService::class.java.name, started.component!!.className)
        val service = Robolectric.buildService(RadioService::class.java, started).create().startCommand(0, 1).get()
        assertNotNull(service.notificationManager)
        assertEquals("Radio One", shadowOf(service).lastForegroundNotification.extras.getString("android.title"))
        // Like, then dislike, which replaces the like on the server.
        activity.binding.innerBinding.cache.performClick()
        waitFor { activity.reactionResult?.likes == 1 }
        assertTrue(RadioSession.isLiked("r1"))
        assertEquals("1", activity.binding.innerBinding.cacheQueue.text.toString())
        activity.binding.innerBinding.sequenceNumber.performClick()
        waitFor { activity.reactionResult?.dislikes == 1 }
        assertEquals(0, activity.reactionResult!!.likes)
        assertTrue(RadioSession.isDisliked("r1") && !RadioSession.isLiked("r1"))
        // Play and pause (previous_button) pauses the station and plays it again; paused, its word reads Play.
        visible(activity, activity.binding.previousButton).performClick()
        assertFalse(RadioSession.player!!.playWhenReady)
        val word = activity.findViewById<android.widget.TextView>(R.id.radio_play_pause_word)!!
        assertEquals(activity.getString(R.string.a11y_play), visible(activity, word).let { word.text.toString() })
        activity.binding.previousButton.performClick()
        assertTrue(RadioSession.player!!.playWhenReady)
        // The next button moves to the next station.
        visible(activity, activity.binding.nextButton).performClick()
        waitFor { RadioSession.channel?.id == "r2" && stations(activity) == listOf("r1") }
        assertEquals(media.url("/r2.wav"), RadioSession.player!!.currentMediaItem!!.localConfiguration!!.uri.toString())
        // With the server gone, the next station's list reload fails and the stations shown stay.
        api.stop()
        activity.binding.nextButton.performClick()
        repeat(40) { shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50)); Thread.sleep(20) }
        assertEquals("r1", activity.channel?.id)
        assertEquals(listOf("r1"), stations(activity))
    }
}
