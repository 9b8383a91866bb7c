/*
 * Drives MainActivity under the manifest's Application with Robolectric, against a TestApi server
 * that serves posters.json and home.json. The server also receives remote values as
 * newline-separated key=value text. serve builds that server, open builds the activity, and
 * waitFor pumps the main looper until a condition holds. Helpers then find the home fragment,
 * drawer rows and started screens. Startup tests swap the server for one with other remote values,
 * then watch the prompts and startupContinued. Feed tests lay out RecyclerViews by hand so that
 * their rows exist and can be tapped.
 */
package com.garvenix.orgs.ui

import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.RecyclerView
import api.ApiServer
import app.home.HomeFragment
import app.home.SectionRowHolder
import com.garvenix.orgs.R
import com.garvenix.orgs.ui.detail.DetailActivity
import com.garvenix.orgs.ui.downloads.DownloadsActivity
import com.garvenix.orgs.ui.library.HistoryActivity
import com.garvenix.orgs.ui.notifications.NotificationsActivity
import com.garvenix.orgs.ui.update.InternalUpdateActivity
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.ConscryptMode
import org.robolectric.shadows.ShadowDialog
import testing.TestApi

/**
 * The main screen under the manifest's Application: the home feed from the API stand-in, its
 * navigation, the startup prompts (update, maintenance, message) and the settings sheet.
 */
@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
class MainActivityTest {
    /**
     * Reassigned by serve. tearDown stops only the last server, so a test that calls serve again
     * stops the old one first.
     */
    private lateinit var server: ApiServer

    /**
     * The default feed has two rows: New lists poster 201 before 101, and Drama lists only 101.
     */
    private fun serve(remoteValues: String = "", home: String = """[{"id":1,"title":"New","viewType":"row","ids":["201","101"]},{"id":2,"title":"Drama","viewType":"row","ids":["101"]}]""") {
        server = TestApi.start(mapOf(
            "posters.json" to """[{"id":"101","type":"movie","title":"Harbor","year":2021},{"id":"201","type":"serie","title":"Meadow","year":2022}]""",
            "home.json" to home),
            mapOf("saved_remote_values_v2" to remoteValues))
    }

    @Before
    fun setUp() = serve()

    @After
    fun tearDown() = server.stop()

    private fun open(intent: Intent = Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java)): MainActivity =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()

    /**
     * Moves the looper clock 50 ms per pass and sleeps 10 ms of real time, so that background
     * loads can finish. It fails with "timed out" after 10 s of wall-clock time.
     */
    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(10)
        }
    }

    private fun home(main: MainActivity): HomeFragment {
        // Fragment 0 is the home tab. Its sections fill in only after the feed request returns, so
        // the wait is needed.
        waitFor { (main.getFragment(0) as? HomeFragment)?.sections?.isNotEmpty() == true }
        return main.getFragment(0) as HomeFragment
    }

    private fun drawerRow(main: MainActivity, label: Int): View {
        // The drawer layout's second child is the side panel. first throws if no TextView carries
        // the label's text.
        val panel = main.binding.drawerLayout.getChildAt(1) as LinearLayout
        return (0 until panel.childCount).map { panel.getChildAt(it) }
            .first { it is TextView && it.text.toString() == main.getString(label) }
    }

    /** The screen the activity started last, which the manifest declares. */
    private fun started(main: MainActivity): String {
        // Taking the next started intent removes it from the shadow's queue, so each call checks
        // only the most recent start. The assert fails with the class name if the manifest doesn't
        // resolve the intent.
        val next = shadowOf(main).nextStartedActivity
        assertNotNull(next.component!!.className, main.packageManager.resolveActivity(next, 0))
        return next.component!!.className
    }

    private fun layout(view: View) {
        // RecyclerViews bind view holders only after measure and layout. Without this step
        // findViewHolderForAdapterPosition returns null.
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        view.layout(0, 0, 1080, 1920)
    }

    @Test
    fun homeFeedShowsTheServersSectionsAndAPosterOpensItsTitle() {
        val main = open()
        val home = home(main)
        assertEquals(listOf("New", "Drama"), home.sections.map { it.title })
        // Posters keep the order of the row's ids, not the order of posters.json.
        assertEquals(listOf("201", "101"), home.sections[0].posters.map { it.id })

        val list = home.binding!!.recyclerView
        layout(list)
        val row = list.findViewHolderForAdapterPosition(0) as SectionRowHolder
        val posters = row.binding.posterList as RecyclerView
        layout(posters)
        // The first poster in row New is 201, so DetailActivity is expected with post_id 201.
        posters.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        val next = shadowOf(main).nextStartedActivity
        assertEquals(DetailActivity::class.java.name, next.component!!.className)
        assertEquals("201", next.getStringExtra("post_id"))
    }

    @Test
    fun newerLauncherEntryOpensTheMainScreenWithTheServersHomeRows() {
        val app = RuntimeEnvironment.getApplication()
        assertTrue(app is com.garvenix.orgss.Server_MO.MyApplication)
        val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        val entries = app.packageManager.queryIntentActivities(launch, 0).map { it.activityInfo.name }
        // Exactly two launcher entries are expected: the activity named by the string, and
        // SplashActivity.
        assertEquals(setOf("com.garvenix.orgss.Server_MO.Activity.Splach_Screen", SplashActivity::class.java.name), entries.toSet())
        val splash = Robolectric.buildActivity(SplashActivity::class.java, launch.setClass(app, SplashActivity::class.java)).setup().get()
        // Four seconds of looper time lets the splash start the main screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))
        val main = open(shadowOf(splash).nextStartedActivity)
        assertEquals(listOf("New", "Drama"), home(main).sections.map { it.title })
    }

    @Test
    fun launchIntentOpensItsSectionOnceStartupContinues() {
        val controller = Robolectric.buildActivity(MainActivity::class.java,
            Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java).putExtra("kc_open_section", "channels")).setup()
        val main = controller.get()
        // The section extra takes effect only once startup has continued, so the wait comes before
        // the check.
        waitFor { main.startupContinued }
        assertEquals("channels", main.currentScreen())
        // A later intent with route_type match switches to the matches tab.
        controller.newIntent(Intent().putExtra("route_type", "match"))
        assertEquals("matches", main.currentScreen())
    }

    @Test
    fun tabsDrawerAndBackNavigate() {
        val main = open()
        waitFor { main.startupContinued }
        // secondItem is expected to select movies, and sixthItem to select matches.
        main.binding.secondItem.performClick()
        assertEquals("movies", main.currentScreen())
        main.binding.sixthItem.performClick()
        assertEquals("matches", main.currentScreen())

        // Each drawer row must start its own screen, and the manifest must declare that screen.
        for ((label, screen) in listOf(R.string.shell_drawer_downloads to DownloadsActivity::class.java,
                R.string.home_notifications to NotificationsActivity::class.java,
                R.string.shell_drawer_reports to com.garvenix.orgs.ui.account.ReportsActivity::class.java,
                R.string.shell_drawer_companies to com.garvenix.orgs.ui.company.CompaniesActivity::class.java,
                R.string.shell_drawer_my_list to com.garvenix.orgs.ui.library.MyListActivity::class.java,
                R.string.shell_drawer_history to HistoryActivity::class.java,
                R.string.settings_my_account to com.garvenix.orgs.ui.account.AccountActivity::class.java)) {
            drawerRow(main, label).performClick()
            assertEquals(screen.name, started(main))
        }
        // The top bar's search, the drawer header's account and points.
        val content = main.binding.drawerLayout.getChildAt(0) as LinearLayout
        (content.getChildAt(1) as LinearLayout).getChildAt(2).performClick()
        // The content's second child is the top bar, and its third child is the search button.
        assertEquals(com.garvenix.orgs.ui.search.SearchActivity::class.java.name, started(main))
        ((main.binding.drawerLayout.getChildAt(1) as LinearLayout).getChildAt(0)).performClick()
        // The panel's first child is the header, which opens the profile.
        assertEquals(com.garvenix.orgs.ui.account.ProfileActivity::class.java.name, started(main))
        main.binding.secondText.performClick()
        assertEquals(com.garvenix.orgs.ui.points.PointsActivity::class.java.name, started(main))

        // Back: another tab goes home, then home offers the exit sheet.
        main.onBackPressedDispatcher.onBackPressed()
        // From a tab other than home, Back returns home. A second Back shows the exit dialog
        // instead of finishing.
        assertEquals("home", main.currentScreen())
        main.onBackPressedDispatcher.onBackPressed()
        shadowOf(Looper.getMainLooper()).idle()
        val exit = ShadowDialog.getLatestDialog()
        assertTrue(exit.isShowing)
        assertFalse(main.isFinishing)
    }

    @Test
    fun newerMinimumVersionPromptsForTheUpdateBeforeStartup() {
        server.stop()
        // A minimum version of 999 is above any installed version. force_update makes the prompt
        // block startup.
        serve("min_version=999\nforce_update=true\nupdate_msg=Please update")
        val main = open()
        waitFor { ShadowDialog.getLatestDialog() != null }
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("Please update", (dialog.findViewById<TextView>(android.R.id.message))!!.text.toString())
        // A forced update has no visible way to decline.
        assertNull(dialog.getButton(DialogInterface.BUTTON_NEGATIVE)?.takeIf { it.visibility == View.VISIBLE })
        assertFalse(main.startupContinued)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // Accepting starts InternalUpdateActivity and finishes the main screen.
        assertEquals(InternalUpdateActivity::class.java.name, started(main))
        assertTrue(main.isFinishing)
    }

    @Test
    fun settingsRowOpensTheSettingsSheetWhoseAutoplayRowIsSaved() {
        val main = open()
        waitFor { main.startupContinued }
        drawerRow(main, R.string.shell_drawer_settings).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val sheet: Dialog = ShadowDialog.getLatestDialog()
        assertTrue(sheet.isShowing)
        assertNotNull(sheet.findViewById<TextView>(R.id.version_text))
        val autoplay = sheet.findViewById<SwitchCompat>(R.id.autoplay_switch)!!
        assertFalse(autoplay.isChecked)
        // Tapping anywhere on the row toggles the switch and saves autoplay_servers.
        sheet.findViewById<View>(R.id.autoplay_row)!!.performClick()
        assertTrue(autoplay.isChecked)
        assertTrue(app.library.SessionStore.sp.getBoolean("autoplay_servers", false))
        // Signed out: no logout row. A second tap while the sheet shows builds no other sheet.
        assertEquals(View.GONE, sheet.findViewById<View>(R.id.logout_row)!!.visibility)
        drawerRow(main, R.string.shell_drawer_settings).performClick()
        // The same instance is expected back, so a repeated tap must reuse the showing sheet.
        assertTrue(ShadowDialog.getLatestDialog() === sheet)
    }

    @Test
    fun maintenanceHoldsStartupAndAnOptionalUpdateCanBePostponed() {
        server.stop()
        // Maintenance wins over the outdated version: the dialog can't be cancelled and startup
        // stays held.
        serve("maintenance=true\nmin_version=999")
        val held = open()
        waitFor { ShadowDialog.getLatestDialog() != null }
        assertFalse(shadowOf(ShadowDialog.getLatestDialog()).isCancelable)
        assertFalse(held.startupContinued)

        server.stop()
        // The reset makes getLatestDialog return only dialogs shown from here on.
        ShadowDialog.reset()
        // Without force_update the same version check is optional, and its negative button
        // postpones it.
        serve("min_version=999")
        val main = open()
        waitFor { ShadowDialog.getLatestDialog() != null }
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(shadowOf(dialog).isCancelable)
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // Postponing starts no screen, keeps the activity and lets startup go on.
        assertNull(shadowOf(main).nextStartedActivity)
        assertFalse(main.isFinishing)
        assertTrue(main.startupContinued)
    }

    @Test
    fun serverMessageShowsOncePerId() {
        server.stop()
        serve("sd_message=Hello\nsd_message_id=m1")
        val first = open()
        waitFor { first.startupContinued }
        // The message with id m1 is shown on the first start.
        assertEquals("Hello", (ShadowDialog.getLatestDialog() as AlertDialog).findViewById<TextView>(android.R.id.message)!!.text.toString())
        ShadowDialog.reset()
        val second = open()
        waitFor { second.startupContinued }
        // A second start with the same id shows no dialog, so the shown id must persist between
        // activities.
        assertNull(ShadowDialog.getLatestDialog())
    }

    @Test
    fun aFailedHomeLoadShowsTheErrorAndBacksOff() {
        // With the server stopped before the activity opens, the home load fails and the
        // placeholder shows.
        server.stop()
        val main = open()
        waitFor { (main.getFragment(0) as? HomeFragment)?.binding?.placeholderLayout?.visibility == View.VISIBLE }
        val home = main.getFragment(0) as HomeFragment
        assertEquals(main.getString(R.string.str_error_something_went_wrong), home.binding!!.message.text.toString())
        val requests = home.requestId
        home.refreshIfStale()
        // Right after a failure, refreshIfStale sends no new request: the request id doesn't
        // change.
        assertEquals(requests, home.requestId)
    }

    @Test
    fun sliderAndQuickBrowseRowsOpenTheirScreens() {
        server.stop()
        // One slider row whose slide points at poster 101, and one button row whose button browses
        // by country FR.
        serve(home = """[{"id":5,"title":"Top","viewType":"slider","itemsType":"slide","slides":[{"id":1,"title":"Harbor","poster":{"id":"101","title":"Harbor"}}]},
            {"id":6,"title":"Browse","itemsType":"buttons","buttons":[{"id":"b1","label":"France","actionType":"country","actionValue":"FR"}]}]""")
        val main = open()
        val home = home(main)
        val list = home.binding!!.recyclerView
        layout(list)
        val slider = list.findViewHolderForAdapterPosition(0) as app.home.BannerPagerHolder
        assertEquals(1, slider.slides.size)
        val pager = slider.binding.pager as androidx.viewpager2.widget.ViewPager2
        layout(pager)
        ((pager.getChildAt(0) as RecyclerView).findViewHolderForAdapterPosition(0))!!.itemView.performClick()
        assertEquals("101", shadowOf(main).nextStartedActivity.getStringExtra("post_id"))

        val buttons = (list.findViewHolderForAdapterPosition(1) as SectionRowHolder).binding.posterList as RecyclerView
        layout(buttons)
        buttons.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        val browse = shadowOf(main).nextStartedActivity
        assertEquals(com.garvenix.orgs.ui.home.QuickBrowseActivity::class.java.name, browse.component!!.className)
        // The country button opens QuickBrowseActivity with FR as its country extra.
        assertEquals("FR", browse.getStringExtra("country"))
    }
}
