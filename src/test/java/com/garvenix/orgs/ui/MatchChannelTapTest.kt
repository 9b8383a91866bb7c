package com.garvenix.orgs.ui

import android.content.Intent
import api.ApiServer
import app.library.SessionStore
import app.notifications.DeepLinkRouter
import app.notifications.PushReportManager
import com.garvenix.orgs.ui.channel.ChannelActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.ConscryptMode
import testing.TestApi
import testing.waitFor

/** A match notification's tap that names only the match's channel (PushService's intent): the main screen opens that channel. */
@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
class MatchChannelTapTest {
    private lateinit var server: ApiServer
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        SessionStore.sp.edit().clear().commit()
        server = TestApi.start(mapOf("channels.json" to """[{"id":"m7","title":"Sport One"}]"""))
    }

    @After
    fun tearDown() = server.stop()

    /** With a campaign key, the tap carries the nonce of a pending tap that the open consumes. */
    private fun tap(channel: String) = Intent(app, MainActivity::class.java).apply {
        val payload = PushReportManager.attachTapToken(linkedMapOf("route_type" to "match", "match_channel" to channel,
            "app_campaign_key" to "sdn_" + "0123456789abcdef".repeat(2)))
        DeepLinkRouter.routeExtraKeys.forEach { putExtra(it, payload[it].orEmpty()) }
    }

    @Test
    fun theTapOpensTheMatchChannelElseTheMatchesTab() {
        val controller = Robolectric.buildActivity(MainActivity::class.java, tap("Sport One")).setup()
        val main = controller.get()
        waitFor { shadowOf(main).peekNextStartedActivity() != null }
        val channel = shadowOf(main).nextStartedActivity
        assertEquals(ChannelActivity::class.java.name, channel.component!!.className)
        assertEquals("m7", channel.getStringExtra("channel_id"))
        assertEquals(0, main.binding.viewPager.currentItem)
        assertEquals(emptyList<Any>(), PushReportManager.loadTaps())

        // A channel key with no channel behind it: the matches tab, warm.
        controller.newIntent(tap("nowhere"))
        waitFor { main.binding.viewPager.currentItem == MainActivity.indexOfTab("matches") }
        assertNull(shadowOf(main).nextStartedActivity)
    }
}
