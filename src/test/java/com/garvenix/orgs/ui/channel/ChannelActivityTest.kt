package com.garvenix.orgs.ui.channel

import android.app.Application
import android.os.Looper
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import api.ApiServer
import app.media.ChannelIntentAdapter
import com.garvenix.orgs.R
import com.garvenix.orgs.ui.MainActivity
import com.garvenix.orgs.ui.account.AccountTestServer
import com.garvenix.orgs.ui.account.ReportsActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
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
import testing.TestKeyStore

/** A live channel opened the way the app opens one, against the API stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
class ChannelActivityTest {
    private lateinit var server: ApiServer
    private val controllers = ArrayList<ActivityController<ChannelActivity>>()

    private fun live(ref: Int) = "http://127.0.0.1/live?do=extra_live_play&provider=ostora.live.v1&ref=$ref"

    private val channels = """[
      {"id": "a", "directory": "tv", "type": "tv", "title": "Sport A", "label": "Sports",
       "sources": [{"id": 1, "title": "S1", "quality": "HD", "url": "${live(1)}"}]},
      {"id": "c", "directory": "emperor", "type": "tv", "title": "Sport A",
       "sources": [{"id": 2, "title": "S2", "quality": "SD", "url": "${live(2)}"}]},
      {"id": "b", "directory": "tv", "type": "tv", "title": "Sport B"}
    ]"""

    @Before
    fun setUp() {
        server = TestApi.start(mapOf("channels.json" to channels), mapOf("user_id" to "u1", "user_name" to "Ana"))
        AppStart.prepare()
    }

    @After
    fun tearDown() {
        controllers.filter { !it.get().isDestroyed }.forEach { it.pause().stop().destroy() }
        server.stop()
    }

    private fun open(id: String): ChannelActivity {
        val intent = ChannelIntentAdapter.createChannelIntent(RuntimeEnvironment.getApplication(), id, "Sport A", "")
        return Robolectric.buildActivity(ChannelActivity::class.java, intent).setup().also { controllers += it }.get()
    }

    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    @Test
    fun opensTheChannelWithItsSourcesAndSwitches() {
        val activity = open("a")
        // The channel's own source, then the other directory's stream of the same title.
        waitFor { activity.sources.size == 2 }
        assertEquals("Sport A", activity.binding.title.text.toString())
        assertEquals(listOf(live(1), live(2)), activity.sources.map { it.url })
        // The first source starts through the stream controller.
        waitFor { activity.sourceLoader != null }
        assertEquals(0, activity.selectedSourceIndex)
        // The picker lists both; choosing the second switches to it.
        activity.showSourcePicker()
        val sheet = activity.sourceDialog!!.dialog
        assertTrue(sheet.isShowing)
        findText(sheet.window!!.decorView) { it.startsWith("SD") }!!.performClick()
        assertEquals(1, activity.selectedSourceIndex)
        assertEquals(live(2), activity.sources[activity.selectedSourceIndex].url)
        assertEquals("SD", activity.binding.qualityLabel.text.toString())
        assertTrue(!sheet.isShowing)
        // The close control shows its picture and closes the screen.
        assertTrue(activity.binding.menuButton.drawable != null)
        activity.binding.menuButton.performClick()
        assertTrue(activity.isFinishing)
    }

    private fun findText(v: android.view.View, match: (String) -> Boolean): TextView? =
        if (v is TextView && match(v.text.toString())) v
        else (v as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { findText(g.getChildAt(it), match) } }

    @Test
    fun reactsAndPostsAComment() {
        val activity = open("a")
        waitFor { activity.currentChannel != null }
        // The like and dislike rows, found by their words, take the taps.
        fun row(word: Int) = findText(activity.binding.reactions.root) { it == activity.getString(word) }!!.parent as android.view.View
        val like = row(R.string.comments_react_like)
        // The bar reads the user's reaction on resume, then a tap likes the channel.
        waitFor { activity.binding.reactions.likeCount.text.toString() == "0" }
        like.performClick()
        waitFor { activity.binding.reactions.likeCount.text.toString() == "1" }
        // The held reaction decides the next: a second like takes it back, a dislike replaces it.
        like.performClick()
        waitFor { activity.binding.reactions.likeCount.text.toString() == "0" }
        like.performClick()
        waitFor { activity.binding.reactions.likeCount.text.toString() == "1" }
        row(R.string.detail_dislike).performClick()
        waitFor { activity.binding.reactions.dislikeCount.text.toString() == "1" }
        assertEquals("0", activity.binding.reactions.likeCount.text.toString())

        // The server names a comment's author from the session: Ana signs in through the account API.
        com.garvenix.orgs.ui.account.AccountTestServer.register("Ana", "secret1")
        activity.binding.sourcesContainer.performClick()
        val sheet = ShadowDialog.getLatestDialog()
        sheet.findViewById<EditText>(R.id.comment_sheet_input)!!.setText("Great match")
        val input = sheet.findViewById<EditText>(R.id.comment_sheet_input)!!
        sheet.findViewById<android.view.View>(R.id.comment_sheet_send)!!.performClick()
        // The sent comment clears the input; the sheet is closed at that task, before its own list
        // reloads (the sheet's comment rows belong to the comments screens).
        val end = System.currentTimeMillis() + 10_000
        while (input.text.isNotEmpty()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            val looper = shadowOf(Looper.getMainLooper())
            if (looper.isIdle) Thread.sleep(5) else looper.runOneTask()
        }
        sheet.dismiss()
        // The sheet's change reloads the comments row under the player.
        waitFor { activity.binding.sourcesContainer.childCount == 1 }
        assertEquals("Ana: Great match", (activity.binding.sourcesContainer.getChildAt(0) as TextView).text.toString())
        // The action sheet's Reactions row opens the reactions sheet with its six buttons.
        activity.binding.reactions.thirdAction.performClick()
        findText(ShadowDialog.getLatestDialog().window!!.decorView) { it == activity.getString(R.string.reel_reactions) }!!.performClick()
        assertTrue(ShadowDialog.getLatestDialog().findViewById<android.view.View>(R.id.sixth_button)!!.isShown)
    }

    /** The Reports screen lists a signed-in account's reports: signed in through the account API, under the program's Application. */
    @Test
    @Config(application = com.garvenix.orgss.Server_MO.MyApplication::class)
    fun theActionSheetsReportIsSentAndShowsInReports() {
        TestKeyStore.install()
        AccountTestServer.register("kim", "secret1")
        val activity = open("a")
        waitFor { activity.currentChannel != null }
        activity.binding.reactions.thirdAction.performClick()
        val sheet = ShadowDialog.getLatestDialog()
        findText(sheet.window!!.decorView) { it == activity.getString(R.string.post_action_report) }!!.performClick()
        val report = ShadowDialog.getLatestDialog()
        assertTrue(report !== sheet && report.isShowing)
        val send = report.findViewById<TextView>(R.id.send_text)!!
        assertEquals(activity.getString(R.string.open_settings), send.text.toString())
        send.performClick()
        waitFor { !report.isShowing }
        // The drawer's Reports row opens the screen, which lists the report.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val panel = main.binding.drawerLayout.getChildAt(1) as LinearLayout
        (0 until panel.childCount).map { panel.getChildAt(it) as? TextView }
            .first { it?.text == main.getString(R.string.shell_drawer_reports) }!!.performClick()
        val reports = Robolectric.buildActivity(ReportsActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        waitFor { reports.reportAdapter.itemCount == 1 }
        assertEquals(listOf("a"), reports.reports.map { it.post_id })
    }

    @Test
    fun aReactionStillSendingWhenTheChannelChangesLeavesTheNextFree() {
        val activity = open("a")
        waitFor { activity.currentChannel != null }
        activity.engagement.sendReaction("love")
        assertTrue(activity.presentation.engagementDisabled)
        activity.engagement.setVideoId("c")
        waitFor { !activity.presentation.engagementDisabled }
    }

    @Test
    fun aFailedListReloadKeepsTheOtherChannels() {
        val activity = open("a")
        waitFor { activity.adapter.itemCount == 1 }
        // The server goes away, and the other channel's row is tapped.
        server.stop()
        activity.binding.relatedList.apply { measure(0, 0); layout(0, 0, 1000, 400) }.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        waitFor { activity.currentChannel?.id == "b" && activity.pendingLoads == 0 }
        repeat(50) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
        assertEquals(1, activity.adapter.itemCount)
    }

    @Test
    fun theStatusLabelShowsTheViewers() {
        // Another session watches the channel: the screen's engagement read counts it.
        kotlinx.coroutines.runBlocking { com.garvenix.orgs.data.remote.RemoteRepository.updateVideoEngagement("a", "heartbeat", "other") }
        val activity = open("a")
        val label = activity.getString(R.string.ad_view_holder_label)
        waitFor { activity.binding.statusLabel.text.toString() == activity.getString(R.string.status_viewers, label, "1") }
    }

    @Test
    fun anUnknownChannelShowsTheIntentsOwnAndABlankOneCloses() {
        val activity = open("zz")
        // Nothing is served for the id: the screen shows the channel the intent names, with no source.
        waitFor { activity.currentChannel != null && activity.pendingLoads == 0 }
        assertEquals("zz", activity.currentChannel!!.id)
        assertEquals("Sport A", activity.binding.title.text.toString())
        assertTrue(activity.sources.isEmpty())
        assertTrue(activity.sourceLoader == null)
        assertTrue(open(" ").isFinishing)
    }
}
