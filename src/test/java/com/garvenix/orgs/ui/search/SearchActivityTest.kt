/*
 * Exercises SearchActivity against a local API serving three posters, two of whose titles contain
 * "Harbor". The type helper sets the input and advances the main looper 240 ms so the delayed
 * search starts. testing.waitFor then polls submittedQuery and isLoading until results are
 * published. The tests cover matched results and the empty state, recent-search order and case,
 * suggestions drawn from the last results, refused short or control-character input, a search that
 * fails with the server stopped, removing a recent search, and toggling voice listening. Each test
 * builds its own activity against a server started in setUp and stopped in tearDown.
 */
package com.garvenix.orgs.ui.search

import com.garvenix.orgs.GarveNixApp
import android.content.Intent
import android.os.Looper
import api.ApiServer
import app.home.adapter.Cell
import app.home.adapter.Empty
import app.home.adapter.Filters
import app.home.adapter.Suggestion
import app.home.adapter.TopResult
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
import java.time.Duration
import org.robolectric.annotation.Config
import org.robolectric.annotation.ConscryptMode
import testing.TestApi
import testing.rowAt
import testing.waitFor

/** A typed query searches the API stand-in and the screen shows its results or its empty state. */
@RunWith(RobolectricTestRunner::class)
@Config(application = GarveNixApp::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
class SearchActivityTest {
    private lateinit var server: ApiServer

    @Before
    fun setUp() {
        // "harbor" matches ids 7 and 8 but not 9; "harbor t" narrows to 8, Harbor Town.
        server = TestApi.start(mapOf("posters.json" to """[{"id":"7","type":"movie","title":"Harbor Lights"},
            {"id":"8","type":"serie","title":"Harbor Town"},{"id":"9","type":"movie","title":"Meadow"}]"""))
    }

    @After
    fun tearDown() = server.stop()

    /** Types [text]: its suggestions show at once and the search starts 240 ms later (SearchSuggestionsJob). */
    private fun SearchActivity.type(text: String) {
        binding.searchInput.setText(text)
        // Advances only the looper's clock, so the delayed search starts without real waiting; its
        // network reply still needs waitFor.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(240))
    }

    @Test
    fun typedQueryShowsResultsAndAMissShowsTheEmptyState() {
        val intent = Intent(RuntimeEnvironment.getApplication(), SearchActivity::class.java)
        val activity = Robolectric.buildActivity(SearchActivity::class.java, intent).setup().get()
        activity.type("harbor")
        // isLoading false as well means the adapter holds the finished list, not a loading state.
        waitFor { activity.submittedQuery == "harbor" && !activity.isLoading }
        // Results come as TopResult or Cell rows; mapNotNull takes poster ids from both in adapter
        // order and drops every other row kind.
        val shown = activity.adapter.items.mapNotNull { (it as? TopResult)?.poster?.id ?: (it as? Cell)?.poster?.id }
        assertEquals(listOf("7", "8"), shown)

        activity.type("nothing here")
        waitFor { activity.submittedQuery == "nothing here" && !activity.isLoading }
        // "nothing here" matches no title, so the list holds an Empty row.
        assertTrue(activity.adapter.items.any { it is Empty })
        // Each published query goes first in the recent searches, once whatever its case.
        activity.type("Harbor")
        waitFor { activity.submittedQuery == "Harbor" && !activity.isLoading }
        // After "harbor", "nothing here", "Harbor" the list starts Harbor, nothing here: the
        // earlier lowercase entry was replaced, not kept.
        assertEquals(listOf("Harbor", "nothing here"), app.library.SessionStore.getRecentSearches().take(2))
        assertEquals(1, app.library.SessionStore.getRecentSearches().count { it.equals("harbor", true) })
    }

    @Test
    fun typedTextShowsTheMatchingTitlesOfTheLastResultsFirst() {
        val activity = Robolectric.buildActivity(SearchActivity::class.java, Intent(RuntimeEnvironment.getApplication(), SearchActivity::class.java)).setup().get()
        activity.type("harbor")
        waitFor { activity.submittedQuery == "harbor" && !activity.isLoading }
        // SearchSuggestionsJob shows the suggestions at once and searches 240 ms later.
        activity.binding.searchInput.setText("harbor t")
        // Read before the looper moves, so these suggestions come from the "harbor" results: of
        // Harbor Lights and Harbor Town only Town contains "harbor t".
        assertEquals(listOf("Harbor Town"), activity.adapter.items.filterIsInstance<Suggestion>().map { it.term })
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(240))
        waitFor { activity.submittedQuery == "harbor t" && !activity.isLoading }
        assertEquals(listOf("8"), activity.adapter.items.mapNotNull { (it as? TopResult)?.poster?.id ?: (it as? Cell)?.poster?.id })
    }

    @Test
    fun shortBadAndFailedQueriesShowNoResults() {
        val intent = Intent(RuntimeEnvironment.getApplication(), SearchActivity::class.java)
        val activity = Robolectric.buildActivity(SearchActivity::class.java, intent).setup().get()
        // One character never reaches the server; a control character is refused with an error.
        activity.binding.searchInput.setText("h")
        // Checked right after setText, without advancing the looper.
        assertEquals(null, activity.searchJob)
        activity.binding.searchInput.setText("har\u0001bor")
        // The control character sets an error on the input field and starts no job.
        assertNotNull(activity.binding.searchInput.error)
        assertEquals(null, activity.searchJob)

        // With the server gone, the search falls back to the suggestions and publishes nothing.
        server.stop()
        activity.type("harbor")
        // searchJob is set because type advanced past 240 ms; isCompleted is true whether the job
        // ended normally or with a failure.
        waitFor { activity.searchJob!!.isCompleted }
        // Nothing was published and no Filters row was added.
        assertEquals("", activity.submittedQuery)
        assertFalse(activity.adapter.items.any { it is Filters })
    }

    @Test
    fun aRecentSearchesRemoveButtonDropsItFromTheRecentSearches() {
        // Entries are newline-separated, newest first; commit() stores them before the activity is
        // built.
        app.library.SessionStore.sp.edit().putString("search_recent", "Harbor\nMeadow").commit()
        val activity = Robolectric.buildActivity(SearchActivity::class.java, Intent(RuntimeEnvironment.getApplication(), SearchActivity::class.java)).setup().get()
        // The RecentSearches row's first child is the nested list of entries.
        val row = activity.binding.rootRecycler.rowAt(activity.adapter.items.indexOfFirst { it is app.home.adapter.RecentSearches }) as android.view.ViewGroup
        val recent = row.getChildAt(0) as androidx.recyclerview.widget.RecyclerView
        // Its result is discarded; the call comes first so that position 0 has a view holder to
        // look up.
        recent.rowAt(0)
        (recent.findViewHolderForAdapterPosition(0) as app.home.adapter.SpinnerViewHolder).binding.image.performClick()
        // Removing the first entry, Harbor, leaves only Meadow.
        assertEquals(listOf("Meadow"), app.library.SessionStore.getRecentSearches())
    }

    @Test
    fun tappingTheVoicePanelsStatusStopsAndRestartsListening() {
        val app = RuntimeEnvironment.getApplication()
        // The device has a speech recogniser and the microphone is allowed.
        shadowOf(app).grantPermissions(android.Manifest.permission.RECORD_AUDIO)
        // The component names are arbitrary; what matters is the filter on
        // RecognitionService.SERVICE_INTERFACE, which makes the service count as a recogniser.
        val speech = android.content.ComponentName("speech", "speech.Service")
        shadowOf(app.packageManager).addServiceIfNotPresent(speech)
        shadowOf(app.packageManager).addIntentFilterForService(speech, android.content.IntentFilter(android.speech.RecognitionService.SERVICE_INTERFACE))
        val activity = Robolectric.buildActivity(SearchActivity::class.java, Intent(app, SearchActivity::class.java)).setup().get()
        activity.binding.btnVoice.performClick()
        val status = activity.binding.voiceStatus
        // The voice button shows the status and starts listening.
        assertTrue(status.isShown && activity.isListening)
        assertEquals("Listening… Tap to stop", status.text.toString())
        // Each tap on the status toggles listening and its text.
        status.performClick()
        assertFalse(activity.isListening)
        assertEquals("Tap to speak", status.text.toString())
        status.performClick()
        assertTrue(activity.isListening)
    }
}
