/*
 * Tests the main screen's controls under the manifest's Application, against a TestApi server that
 * serves two movies and one series. setUp clears SessionStore for each test, and open returns the
 * controller rather than the activity, so tests can drive pause, stop and restart. The cases cover
 * the drawer header's guest and signed-in states, and the radio bar fed from RadioSession after
 * the radio screen plays a station from a WavServer. They also cover the movies tab's filter panel
 * and type filter, and the ads_version stored after startup and again after each return to the
 * screen.
 */
package com.garvenix.orgs.ui

import android.content.Intent
import android.os.Looper
import android.view.View
import api.ApiServer
import app.library.SessionStore
import com.garvenix.orgs.R
import com.garvenix.orgs.ui.radio.RadioActivity
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
import radio.RadioSession
import testing.TestApi
import testing.WavServer
import testing.rowAt
import testing.waitFor
import ui.filter.FilterFragment

/** The main screen's controls under the manifest's Application: drawer header, sign-in, radio bar, filter, ads version. */
@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
class MainControlsTest {
    private lateinit var server: ApiServer
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        // Clearing makes the first activity below open as a guest.
        SessionStore.sp.edit().clear().commit()
        // Genres 3 and 4 come from these two movies, and series 201 lets the type filter be
        // checked.
        server = TestApi.start(mapOf("posters.json" to """[{"id":"101","type":"movie","title":"Harbor","genres":[{"id":3,"title":"Drama"}]},
            {"id":"102","type":"movie","title":"Field","genres":[{"id":4,"title":"Comedy"}]},{"id":"201","type":"serie","title":"Meadow"}]"""))
    }

    @After
    fun tearDown() = server.stop()

    private fun open(intent: Intent = Intent(app, MainActivity::class.java)) =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup()

    @Test
    fun drawerHeaderShowsTheGuestWithSignInAndTheSignedInName() {
        val guest = open().get()
        assertEquals(guest.getString(R.string.guest), guest.binding.firstText.text.toString())
        assertEquals(View.VISIBLE, guest.signInText.visibility)
        // A guest's sign-in text is expected to open an ActionSheetDialog.
        guest.signInText.performClick()
        waitFor { ShadowDialog.getLatestDialog()?.isShowing == true }
        assertTrue(ShadowDialog.getLatestDialog() is app.sheet.ActionSheetDialog)

        // A new activity reads the stored user, so its header shows the name and hides the sign-in
        // text.
        SessionStore.sp.edit().putString("user_id", "7").putString("user_name", "Oren").commit()
        val member = open().get()
        assertEquals("Oren", member.binding.firstText.text.toString())
        assertEquals(View.GONE, member.signInText.visibility)
    }

    /** The view of a row that takes its taps (the row itself or its first child with a click listener). */
    private fun tapped(view: View): View = if (view.hasOnClickListeners() || view !is android.view.ViewGroup) view
        else (0 until view.childCount).map { tapped(view.getChildAt(it)) }.firstOrNull { it.hasOnClickListeners() } ?: view

    @Test
    fun radioBarShowsThePlayingStationFlipsPlayAndCloses() {
        val media = WavServer()
        try {
            server.stop()
            // The station's only source points at the local WavServer, so the player gets real
            // audio.
            server = TestApi.start(mapOf("channels.json" to """[{"id":"m7","directory":"radio","title":"Radio Seven","sources":[{"id":1,"url":"${media.url("/m7.wav")}"}]}]"""))
            val controller = open()
            val main = controller.get()
            assertEquals(View.GONE, main.radioBar.visibility)
            // The Channels tab's radio list: the station's row opens the radio screen, which plays it.
            main.binding.fifthItem.performClick()
            // The fifth tab maps to fragment 4, whose view is created only after the tap.
            waitFor { main.getFragment(4)?.view != null }
            val channels = main.getFragment(4) as app.channelfilter.ChannelDirectoryFragment
            // The list this wait expects appears only after tapping directoryChangeTv.
            channels.requireView().findViewById<View>(R.id.directoryChangeTv)!!.performClick()
            waitFor { channels.channels.map { it.title } == listOf("Radio Seven") && channels.channelAdapter.itemCount == 1 }
            tapped(channels.binding!!.recycler.rowAt(0)).performClick()
            val station = shadowOf(main).nextStartedActivity
            assertEquals("m7", station.getStringExtra("radio_channel_id"))
            // Stopping the main screen before the radio screen starts follows the order of a real
            // navigation, and restart below rebuilds the bar.
            controller.pause().stop()
            val radio = Robolectric.buildActivity(RadioActivity::class.java, station).setup()
            // The radio screen's load and the player run on the clock.
            for (i in 0 until 300) {
                if (RadioSession.channel?.title == "Radio Seven" && RadioSession.player != null) break
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
                Thread.sleep(20)
            }
            radio.pause().stop().destroy()
            // On its return the main screen reads RadioSession, so the bar shows the station's
            // title.
            controller.restart().resume()
            assertEquals(View.VISIBLE, main.radioBar.visibility)
            assertEquals("Radio Seven", main.radioTitle.text.toString())
            // The station was playing, so the toggle turns playWhenReady off.
            main.radioPlayPause.performClick()
            assertFalse(RadioSession.player!!.playWhenReady)
            main.radioBar.performClick()
            assertEquals("m7", shadowOf(main).nextStartedActivity.getStringExtra("radio_channel_id"))
            (main.radioBar.getChildAt(3)).performClick()
            assertNull(RadioSession.player)
            assertEquals(View.GONE, main.radioBar.visibility)
        } finally {
            // Releasing RadioSession here keeps a playing session from leaking into later tests.
            RadioSession.release(app)
            media.stop()
        }
    }

    @Test
    fun filterButtonOfTheMoviesPageOpensItsPanel() {
        val main = open().get()
        waitFor { main.startupContinued }
        // On the home tab the filter button is hidden. It shows on the movies tab.
        assertEquals(View.GONE, main.filterButton.visibility)
        main.binding.secondItem.performClick()
        waitFor { (main.getFragment(1) as? FilterFragment)?.genreAdapterData?.sourceItems?.isNotEmpty() == true }
        val movies = main.getFragment(1) as FilterFragment
        // The movies tab lists only movies, in posters.json order, and leaves series 201 out.
        assertEquals(listOf("101", "102"), movies.genreAdapterData.sourceItems.map { it.id })
        assertEquals(View.VISIBLE, main.filterButton.visibility)
        main.filterButton.performClick()
        // The panel is reached through operationLock. Its facets load after the popup opens, hence
        // the wait.
        val panel = movies.operationLock!!
        assertTrue(panel.popup.isShowing)
        waitFor { panel.catalogFacets != null }
        assertEquals(listOf(3, 4), panel.catalogFacets!!.genres.map { it.id })
        // Each of its buttons says what it does.
        val words = panel.binding.run { listOf(typeAny, typeMovie, typeSerie, resetButton, applyButton) }.map { it.text.toString() }
        assertEquals(listOf(R.string.filter_all, R.string.filter_movies, R.string.filter_series).map(main::getString) + listOf("Reset", "Apply"), words)
        // The series type narrows the movies to none; the panel opened again keeps it, and its reset restores the grid.
        panel.binding.typeSerie.performClick()
        panel.binding.applyButton.performClick()
        waitFor { !movies.loadingMore }
        // Applying the series type to this movies grid leaves it empty.
        assertTrue(movies.genreAdapterData.sourceItems.isEmpty())
        main.filterButton.performClick()
        val again = movies.operationLock!!
        // The panel, opened again, still holds serie. Reset then Apply restores both movies.
        assertEquals("serie", again.currentType())
        again.binding.resetButton.performClick()
        again.binding.applyButton.performClick()
        waitFor { !movies.loadingMore }
        assertEquals(listOf("101", "102"), movies.genreAdapterData.sourceItems.map { it.id })
    }

    @Test
    fun theMainScreenTakesANewAdsVersionAfterStartupAndOnEachReturn() {
        server.stop()
        server = TestApi.start(mapOf("versions.json" to """{"ads_version": 5}"""))
        val controller = open()
        // ads_version is stored once startup fetches versions.json.
        waitFor { SessionStore.sp.getLong("ads_version", 0L) == 5L }
        server.stop()
        server = TestApi.start(mapOf("versions.json" to """{"ads_version": 6}"""))
        // A pause and resume fetches again from the new server, so the stored value moves from 5
        // to 6.
        controller.pause().resume()
        waitFor { SessionStore.sp.getLong("ads_version", 0L) == 6L }
    }
}
