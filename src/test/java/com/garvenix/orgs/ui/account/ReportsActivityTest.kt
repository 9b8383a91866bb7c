/*
 * Exercises kim's report list and a report's thread under Robolectric against the test API server,
 * after setUp has filed one report through RemoteRepository. The first test taps the only row,
 * opens its thread from the started intent, sends a reply and checks both the thread's adapter and
 * the server's copy of the report. The second taps the filter chips and checks the list count and
 * the empty text. Views inside RecyclerViews exist only after measure and layout, so each test
 * lays the list out before reaching a row.
 */
package com.garvenix.orgs.ui.account

import android.content.Intent
import api.ApiServer
import com.garvenix.orgs.GarveNixApp
import com.garvenix.orgs.data.model.ReportMessage
import com.garvenix.orgs.data.remote.RemoteRepository
import com.garvenix.orgs.ui.account.AccountTestServer.waitFor
import kotlinx.coroutines.runBlocking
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
import org.robolectric.annotation.Config
import org.robolectric.annotation.ConscryptMode

/** kim's reports: the list, one report's thread and a reply to it, through the API stand-in. */
@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
@Config(application = GarveNixApp::class)
class ReportsActivityTest {

    private lateinit var server: ApiServer

    @Before
    fun setUp() {
        server = AccountTestServer.startSignedIn()
        // A single report on title 7 with no messages, so the list has exactly one row and its
        // thread starts empty; submitReport returns false when the server does not take it.
        assertTrue(runBlocking { RemoteRepository.submitReport("broken", "7", null, null, null, "hd", null, "no sound", null) })
    }

    @After
    fun tearDown() = server.stop()

    @Test
    fun listOpenTheThreadAndReply() {
        val app = RuntimeEnvironment.getApplication()
        val list = Robolectric.buildActivity(ReportsActivity::class.java, Intent(app, ReportsActivity::class.java)).setup().get()
        waitFor { list.reportAdapter.itemCount == 1 }
        // A RecyclerView creates no child views until it is measured and laid out; measure(0, 0)
        // passes UNSPECIFIED specs and the 480x800 layout creates the rows, so getChildAt(0) is
        // not null.
        list.binding.reportList.measure(0, 0)
        list.binding.reportList.layout(0, 0, 480, 800)
        list.binding.reportList.getChildAt(0).performClick()
        // The row tap starts ReportThreadActivity; its intent carries which report to open.
        val intent = shadowOf(list).nextStartedActivity
        val thread = Robolectric.buildActivity(ReportThreadActivity::class.java, intent).setup().get()
        // requestStarted turns back to false once the thread's load has finished.
        waitFor { !thread.requestStarted }
        thread.binding.messageInput.setText("still broken")
        assertTrue(thread.binding.sendButton.isShown && thread.binding.sendButton.drawable != null)
        thread.binding.sendButton.performClick()
        // The send button is turned off while the reply is in flight, so enabled again together
        // with one message means the send has completed.
        waitFor { thread.binding.sendButton.isEnabled && thread.messageAdapter.items.size == 1 }
        assertEquals("still broken", (thread.messageAdapter.items.single() as ReportMessage).body)
        // The server's copy of the report holds the reply as its only thread message.
        assertEquals(listOf("still broken"), runBlocking { RemoteRepository.fetchMyReports() }!!.single().thread.map { it.body })
    }

    @Test
    fun theFilterChipsShowOpenOrClosedReports() {
        val app = RuntimeEnvironment.getApplication()
        val list = Robolectric.buildActivity(ReportsActivity::class.java, Intent(app, ReportsActivity::class.java)).setup().get()
        waitFor { list.reportAdapter.itemCount == 1 }
        val chips = list.binding.filterList as androidx.recyclerview.widget.RecyclerView
        // Each chip fills the row's width: the list is scrolled to it before the tap.
        fun chip(i: Int): android.view.View {
            // Measuring and laying out after scrolling makes the chip at i a bound view holder, so
            // the !! below holds.
            chips.scrollToPosition(i)
            chips.measure(0, 0)
            chips.layout(0, 0, 480, 100)
            return chips.findViewHolderForAdapterPosition(i)!!.itemView
        }
        // "closed" hides the open report and says why; "open" shows it again.
        chip(2).performClick()
        // Chip 2 is the closed filter; the only report is open, so nothing is left.
        assertEquals(0, list.reportAdapter.itemCount)
        assertEquals(list.getString(com.garvenix.orgs.R.string.reports_empty_closed), (list.binding.emptyText as android.widget.TextView).text.toString())
        chip(1).performClick()
        // Chip 1 is the open filter and brings the report back.
        assertEquals(1, list.reportAdapter.itemCount)
    }
}
