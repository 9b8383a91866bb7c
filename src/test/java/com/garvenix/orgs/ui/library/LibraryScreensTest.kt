/*
 * Drives the library screens under Robolectric against a server that TestApi starts from file
 * contents, with a fresh user id stored in SessionStore and handed to RemoteRepository as the
 * session key. Each test seeds state through RemoteRepository or LibraryStorage. It then opens a
 * screen either directly or through the main screen's drawer. Last, it checks the adapter, the
 * local storage and, for history, the list the server itself holds, read over HTTP. setUp and
 * tearDown share the server and user fields, and the retry test swaps in a server it builds
 * itself, so tearDown stops whichever one is current.
 */
package com.garvenix.orgs.ui.library

import android.content.DialogInterface
import android.content.Intent
import androidx.appcompat.app.AlertDialog
import api.ApiServer
import app.library.LibraryStorage
import app.library.SessionStore
import app.library.ui.LibraryItemViewHolder
import com.garvenix.orgs.GarveNixApp
import com.garvenix.orgs.R
import com.garvenix.orgs.ui.MainActivity
import com.garvenix.orgs.data.Library
import com.garvenix.orgs.data.remote.RemoteRepository
import java.net.URL
import kotlinx.coroutines.runBlocking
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
import org.robolectric.shadows.ShadowDialog
import testing.TestApi
import testing.rowAt
import testing.waitFor

/** My list, watch history, my ratings and carry for a signed-in user, with the API stand-in holding the lists. */
@RunWith(RobolectricTestRunner::class)
@Config(application = GarveNixApp::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
class LibraryScreensTest {
    private lateinit var server: ApiServer
    /**
     * Unique per test instance through the nanosecond clock; it is both the stored user id and the
     * session key, and serverHistory sends it in the session header, so each test works under a
     * key no earlier test used.
     */
    private val user = "u" + System.nanoTime()

    @Before
    fun setUp() {
        // The posters file names titles 7 (movie), 8 (series) and 9 (movie), the ids the tests
        // below add to lists, rate and record.
        server = TestApi.start(mapOf("posters.json" to """[{"id":"7","type":"movie","title":"Harbor"},
            {"id":"8","type":"serie","title":"Meadow"},{"id":"9","type":"movie","title":"Quay"}]"""))
        // commit writes synchronously, so the user id is stored before any screen or repository
        // call reads it.
        SessionStore.sp.edit().putString("user_id", user).commit()
        RemoteRepository.setSessionKey(user)
    }

    @After
    fun tearDown() {
        // Undoes setUp: the server stops, then the session key and the stored user id are reset so
        // the next test does not inherit this user.
        server.stop()
        RemoteRepository.setSessionKey("")
        SessionStore.sp.edit().remove("user_id").commit()
    }

    /**
     * setup() takes the activity through create, start and resume, so its views exist when the
     * instance is returned.
     */
    private inline fun <reified T : android.app.Activity> open(): T =
        Robolectric.buildActivity(T::class.java, Intent(RuntimeEnvironment.getApplication(), T::class.java)).setup().get()

    /** The screen a row of the main screen's drawer opens, started with the row's intent. */
    private inline fun <reified T : android.app.Activity> fromDrawer(label: Int): T {
        val main = Robolectric.buildActivity(MainActivity::class.java, Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java)).setup().get()
        waitFor { main.startupContinued }
        // The drawer's second child is taken as its panel and searched for the TextView whose text
        // equals the label string; first() throws if no row matches, which fails the test.
        val panel = main.binding.drawerLayout.getChildAt(1) as android.view.ViewGroup
        (0 until panel.childCount).map { panel.getChildAt(it) }.first { it is android.widget.TextView && it.text == main.getString(label) }.performClick()
        // nextStartedActivity hands back the intent the row's click asked for, and the screen is
        // built from that same intent, so whatever extras the row put on it reach the screen.
        val next = shadowOf(main).nextStartedActivity
        assertEquals(T::class.java.name, next.component!!.className)
        return Robolectric.buildActivity(T::class.java, next).setup().get()
    }

    @Test
    fun myListShowsTheServersListAndKeepsIt() {
        runBlocking { RemoteRepository.toggleMyList("8") }
        val activity = fromDrawer<MyListActivity>(R.string.shell_drawer_my_list)
        waitFor { !activity.isLoading }
        assertEquals(listOf("8"), activity.adapter.sourceItems.map { it.id })
        assertEquals(listOf("8"), LibraryStorage.loadSavedItems().map { it.id })
        // The empty state's words show only with it, while the list is empty.
        assertEquals(false, activity.binding.emptyTitle.isShown)
    }

    @Test
    fun historySyncsFromTheServerAndAHiddenItemLeavesItThere() {
        // Two record operations, title 7 a second before title 8; the screen is expected to list
        // the newer first, giving 8 then 7.
        val now = System.currentTimeMillis()
        runBlocking {
            RemoteRepository.applyHistory("""[{"op":"record","post_id":"7","request_id":"r1","at":${now - 1000}},
                {"op":"record","post_id":"8","request_id":"r2","at":$now}]""")
        }
        val activity = fromDrawer<HistoryActivity>(R.string.shell_drawer_history)
        assertEquals(activity.getString(R.string.shell_drawer_history), activity.findViewById<android.widget.TextView>(R.id.selection_title)!!.text.toString())
        waitFor { activity.adapter.items.size == 2 }
        assertEquals(listOf("8", "7"), activity.adapter.items.map { it.id })
        // The older History's bar (it shares the layout) stays off this screen.
        assertEquals(false, activity.findViewById<android.view.View>(com.garvenix.orgs.R.id.toolbar_history)!!.isShown)

        val holder = activity.findViewById<androidx.recyclerview.widget.RecyclerView>(com.garvenix.orgs.R.id.history_recycler)!!
        // findViewHolderForAdapterPosition returns holders only for laid-out rows, so row 0 is
        // reached through rowAt before its holder is cast.
        holder.rowAt(0)
        (holder.findViewHolderForAdapterPosition(0) as LibraryItemViewHolder).removeButton.performClick()
        // Removing goes through two dialogs: the first is answered with its negative button, the
        // test waits until a different dialog is the latest, and that one's positive button
        // confirms.
        val info = ShadowDialog.getLatestDialog() as AlertDialog
        info.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        waitFor { ShadowDialog.getLatestDialog() !== info }
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor { activity.adapter.items.size == 1 }
        assertEquals(listOf("7"), activity.adapter.items.map { it.id })
        // The ids are searched with their quotes, so a digit 8 inside another value, such as a
        // timestamp, cannot pass for title 8.
        waitFor { !serverHistory().contains("\"8\"") }
        assertEquals(true, serverHistory().contains("\"7\""))
        // The list scrolls from its layout, so attachSwipeRefresh wraps it: a pull reloads and stops the spinner.
        val refresh = activity.findViewById<androidx.swiperefreshlayout.widget.SwipeRefreshLayout>(com.garvenix.orgs.R.id.swipe_refresh)!!
        // setRefreshing does not call the listener, so the test turns the spinner on itself and
        // invokes the private mListener, read by reflection, as a pull would.
        refresh.isRefreshing = true
        (androidx.swiperefreshlayout.widget.SwipeRefreshLayout::class.java.getDeclaredField("mListener")
            .apply { isAccessible = true }.get(refresh) as androidx.swiperefreshlayout.widget.SwipeRefreshLayout.OnRefreshListener).onRefresh()
        assertEquals(false, refresh.isRefreshing)
    }

    /**
     * Sends the same session key as the app and reads the whole body as text; HttpURLConnection
     * throws on an error status, which fails the test.
     */
    private fun serverHistory(): String {
        val conn = URL(server.baseUrl() + "library/history/").openConnection()
        conn.setRequestProperty("X-KC-Session", user)
        return conn.getInputStream().bufferedReader().readText()
    }

    @Test
    fun myRatingsListTheRatedTitles() {
        // A dislike still makes title 9 a rated title, so it is the one entry the ratings screen
        // must list.
        runBlocking { RemoteRepository.rateLike("9", "dislike") }
        val activity = open<MyRatingsActivity>()
        waitFor { !activity.isLoading }
        assertEquals(listOf("9"), activity.adapter.sourceItems.map { it.id })
    }

    @Test
    fun aFailedLoadsRetryLoadsMyListAndMyRatingsOnceTheServerAnswers() {
        // The port is kept so each restarted server listens where the first one did.
        val port = server.port()
        val dir = java.nio.file.Files.createTempDirectory("api")
        dir.resolve("posters.json").toFile().writeText("""[{"id":"8","type":"serie","title":"Meadow"}]""")
        for (screen in listOf(MyListActivity::class.java, MyRatingsActivity::class.java)) {
            // Each pass stops whichever server is running: setUp's on the first pass, the one the
            // first pass started on the second.
            server.stop()
            val activity = Robolectric.buildActivity(screen, Intent(RuntimeEnvironment.getApplication(), screen)).setup().get()
            val items = { ((activity as? MyListActivity)?.adapter ?: (activity as MyRatingsActivity).adapter).sourceItems }
            // The failed load leaves a snackbar whose action button is found by Material's
            // snackbar_action id in the window; its appearance marks that the load failed.
            waitFor { activity.window.decorView.findViewById<android.view.View>(com.google.android.material.R.id.snackbar_action) != null }
            server = ApiServer(dir, port).start()
            // Title 8 is listed and liked only after the server is back, so the retry has
            // something to find on either screen.
            runBlocking { RemoteRepository.toggleMyList("8"); RemoteRepository.rateLike("8", "like") }
            activity.window.decorView.findViewById<android.view.View>(com.google.android.material.R.id.snackbar_action)!!.performClick()
            waitFor { items().isNotEmpty() }
            assertEquals(listOf("8"), items().map { it.id })
        }
    }

    @Test
    fun carryShowsUnfinishedTitlesAndResumesTheEpisode() {
        val now = System.currentTimeMillis()
        // Title 8 stands at 60 000 of 1 000 000 ms, 6 percent, and title 7 at 990 000, 99 percent;
        // only 8 is expected on the screen.
        LibraryStorage.saveProgress(SessionStore.accountKey("lib_progress_v1"), listOf(
            Library.Progress(id = "8", type = "serie", title = "Meadow", ep = "8-2", pos = 60_000, dur = 1_000_000, at = now),
            Library.Progress(id = "7", type = "movie", title = "Harbor", pos = 990_000, dur = 1_000_000, at = now)))
        val activity = open<CarryActivity>()
        assertEquals(listOf("8"), activity.adapter.items.map { it.id })
        activity.findViewById<androidx.recyclerview.widget.RecyclerView>(com.garvenix.orgs.R.id.recycler_view)!!.rowAt(0).performClick()
        val resume = shadowOf(activity).nextStartedActivity
        assertEquals("8", resume.getStringExtra("post_id"))
        assertEquals("8-2", resume.getStringExtra("prepare_episode"))
    }

    @Test
    fun carryPullToRefreshListsProgressSavedMeanwhile() {
        // Opened with nothing saved, so the entry saved next can appear only through the pull's
        // reload.
        val activity = open<CarryActivity>()
        assertEquals(0, activity.adapter.items.size)
        LibraryStorage.saveProgress(SessionStore.accountKey("lib_progress_v1"), listOf(
            Library.Progress(id = "8", type = "serie", title = "Meadow", ep = "8-2", pos = 60_000, dur = 1_000_000, at = System.currentTimeMillis())))
        // The pull reaches the listener the screen gave its swipe layout (CarryActivityAction kind 0).
        val refresh = activity.findViewById<androidx.swiperefreshlayout.widget.SwipeRefreshLayout>(com.garvenix.orgs.R.id.swipe_refresh)!!
        val listener = androidx.swiperefreshlayout.widget.SwipeRefreshLayout::class.java.getDeclaredField("mListener")
            .apply { isAccessible = true }.get(refresh) as androidx.swiperefreshlayout.widget.SwipeRefreshLayout.OnRefreshListener
        refresh.isRefreshing = true
        listener.onRefresh()
        assertEquals(listOf("8"), activity.adapter.items.map { it.id })
        // The reload ends the pull's spinner.
        assertEquals(false, refresh.isRefreshing)
    }

    @Test
    fun carryClearsAllProgressFromItsMenuAndSignedOutMyListStaysLocal() {
        LibraryStorage.saveProgress(SessionStore.accountKey("lib_progress_v1"), listOf(
            Library.Progress(id = "8", type = "serie", title = "Meadow", ep = "8-2", pos = 60_000, dur = 1_000_000, at = System.currentTimeMillis())))
        val carry = open<CarryActivity>()
        assertEquals(1, carry.adapter.items.size)
        // The menu is a list dialog; clicking item 1 brings up a second dialog, and that one's
        // positive button confirms the clearing.
        carry.findViewById<android.view.View>(com.garvenix.orgs.R.id.menu_button)!!.performClick()
        val menu = ShadowDialog.getLatestDialog() as AlertDialog
        shadowOf(menu.listView).performItemClick(1)
        waitFor { ShadowDialog.getLatestDialog() !== menu }
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor { carry.adapter.items.isEmpty() }
        assertEquals(emptyList<Library.Progress>(), LibraryStorage.getRecentProgress())

        // Signed out, my list shows what this device saved and asks the server nothing.
        SessionStore.sp.edit().remove("user_id").commit()
        runBlocking { RemoteRepository.toggleMyList("7") }
        val myList = open<MyListActivity>()
        // isLoading is read right after setup with no wait, so the signed-out screen must not have
        // started a load.
        assertEquals(false, myList.isLoading)
        assertEquals(emptyList<String>(), myList.adapter.sourceItems.map { it.id })
        assertEquals(android.view.View.VISIBLE, myList.binding.emptyState.visibility)
    }
}
