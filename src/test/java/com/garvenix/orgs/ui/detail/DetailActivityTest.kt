/*
 * Tests DetailActivity under Robolectric against a local API server and a VideoServer that serves
 * short test streams. The server holds movie 7, with a source, cast and a trailer. It also holds
 * series 8, with two seasons, one of whose episodes points at the VideoServer, plain movie 9, and
 * series 10, with 25 episodes. Each test opens a title by its post_id and waits on the activity's
 * own flags, such as loadState, seasonsReady and loadedLike. It then taps views and reads the
 * result from the binding, the latest dialog, preferences, or the intent the activity started.
 * startedPlayer keeps only intents aimed at PlayerActivity. Some tests change global state, such
 * as PanelSettings.settings or the SessionStore preferences; the panel test puts its value back in
 * a finally block.
 */
package com.garvenix.orgs.ui.detail

import android.app.AlertDialog
import android.widget.CheckedTextView
import com.google.android.material.bottomsheet.BottomSheetDialog
import app.library.SessionStore
import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.garvenix.orgs.R
import com.garvenix.orgs.data.model.Comment
import androidx.recyclerview.widget.RecyclerView
import api.ApiServer
import app.jobs.ActivityLauncher
import com.garvenix.orgs.data.remote.RemoteRepository
import com.garvenix.orgs.ui.player.PlayerActivity
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
import org.robolectric.shadows.ShadowDialog
import storage.Favorites
import com.garvenix.orgs.ui.library.MyListActivity
import testing.TestApi
import testing.rowAt

/** The detail screen loads a title from the API stand-in and acts on it there. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
class DetailActivityTest {
    private lateinit var server: ApiServer
    /**
     * Streams a clip ten seconds long and records each requested path, which the continue-watching
     * test reads through requested.
     */
    private val video = testing.VideoServer(seconds = 10)
    /**
     * A page address used as a key in extractor.json, which maps it to the VideoServer's /t.webm
     * stream.
     */
    private val trailer = "https://www.youtube.com/watch?v=aaaaaaaaaaa"
    /**
     * Builds 25 episode objects. For it = 3 this gives id "10-3", number 3 and title "E3", so the
     * last one is "10-25".
     */
    private val longSeason = (1..25).joinToString(",") { """{"id":"10-$it","number":$it,"title":"E$it","sources":[{"url":"http://127.0.0.1:9/e.mp4"}]}""" }

    @Before
    fun setUp() {
        server = TestApi.start(
            mapOf("posters.json" to """[{"id":"7","type":"movie","title":"Harbor","year":2020,"genres":[{"id":3,"title":"Drama"}],"actors":[{"id":"a1","name":"Ada Vale"}],
                 "sources":[{"id":1,"title":"Main","url":"http://127.0.0.1:9/harbor.mp4"}],"trailer":{"url":"$trailer"}},
                {"id":"8","type":"serie","title":"Meadow","year":2023,"genres":[{"id":3,"title":"Drama"}],
                 "seasons":[{"id":1,"title":"S1","episodes":[{"id":"8-1","number":1,"title":"One","sources":[{"url":"http://127.0.0.1:9/1.mp4"}]},
                                                             {"id":"8-2","number":2,"title":"Two","sources":[{"url":"http://127.0.0.1:9/2.mp4"}]}]},
                            {"id":2,"title":"S2","episodes":[{"id":"8-3","number":1,"title":"Three","sources":[{"url":"${video.url("/3.webm")}"}]}]}]},
                {"id":"9","type":"movie","title":"Quay","genres":[{"id":3,"title":"Drama"}]},
                {"id":"10","type":"serie","title":"Long","seasons":[{"id":1,"title":"S1","episodes":[$longSeason]}]}]""",
                "extractor.json" to """{"$trailer":{"success":true,"sources":[{"url":"${video.url("/t.webm")}"}]}}"""),
            mapOf("autoplay_servers" to true)
        )
        // My list is kept in the session store's preferences (LibraryStorage).
        testing.AppStart.prepare()
    }

    @After
    fun tearDown() {
        server.stop()
        video.stop()
    }

    private fun open(postId: String): DetailActivity {
        val intent = Intent(RuntimeEnvironment.getApplication(), DetailActivity::class.java).putExtra("post_id", postId)
        return Robolectric.buildActivity(DetailActivity::class.java, intent).setup().get()
    }

    /**
     * Unlike the helper in the comments test, each pass advances the looper clock by 50 ms with
     * idleFor. This lets delayed posts fire as well as queued ones. The limit is still 10 000 ms
     * and the pause 10 ms.
     */
    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50))
            Thread.sleep(10)
        }
    }

    /** The loaded rows' episodes, in the list's order (EpisodeAdapter). */
    private fun shown(activity: DetailActivity) =
        (0 until activity.seasonAdapter.itemCount).mapNotNull { activity.seasonAdapter.getEpisodeItem(it) }

    /**
     * nextStartedActivity removes the intent from the shadow's queue. A started activity that is
     * not the player is therefore consumed and yields null.
     */
    private fun startedPlayer(activity: DetailActivity): Intent? =
        shadowOf(activity).nextStartedActivity?.takeIf { it.component?.className == PlayerActivity::class.java.name }

    @Test
    fun movieShowsItsDataAndPlayOpensThePlayer() {
        val activity = open("7")
        // Play is only tapped once loading is ready, so the binding already holds the title's
        // data.
        waitFor { activity.loadState.ready }
        assertEquals("Harbor", activity.binding.txtTitle.text.toString())
        assertEquals(View.VISIBLE, activity.binding.scrollView.visibility)
        activity.binding.btnPlay.performClick()
        val intent = startedPlayer(activity)!!
        assertEquals("7", intent.getStringExtra("post_id"))
        // A movie's play hands the player its first source's url directly.
        assertEquals("http://127.0.0.1:9/harbor.mp4", intent.getStringExtra("direct_url"))
    }

    @Test
    fun seriesShowsSeasonsPicksOneAndPlaysAnEpisode() {
        val activity = open("8")
        waitFor { activity.seasonsReady && activity.seasons.isNotEmpty() }
        assertEquals("S1", activity.binding.txtSeason.text.toString())
        assertEquals(listOf("8-1", "8-2"), shown(activity).map { it.episode.id })

        // The season sheet of app.detail.DetailClickListener (kind 0): one checked row per season.
        activity.binding.btnSeasonPicker.performClick()
        // The season picker is the most recent dialog shown, a BottomSheetDialog holding one row
        // per season.
        val picker = ShadowDialog.getLatestDialog() as BottomSheetDialog
        val rows = picker.findViewById<ViewGroup>(R.id.item_container)!!
        assertEquals(listOf("S1", "S2"), (0 until rows.childCount).map { (rows.getChildAt(it) as CheckedTextView).text.toString() })
        assertTrue((rows.getChildAt(0) as CheckedTextView).isChecked)
        // Tapping the second row picks S2 and dismisses the sheet. The episode list then reloads
        // asynchronously, hence the wait.
        rows.getChildAt(1).performClick()
        assertFalse(picker.isShowing)
        assertEquals("S2", activity.binding.txtSeason.text.toString())
        waitFor { shown(activity).map { it.episode.id } == listOf("8-3") }

        val rv = activity.binding.rvEpisodes
        // Without a measure and layout pass the RecyclerView creates no view holders, and
        // findViewHolderForAdapterPosition would return null.
        rv.measure(0, 0); rv.layout(0, 0, 1000, 1000)
        rv.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        var player: Intent? = null
        // The intent is kept in player because startedPlayer consumes it. A second call would find
        // the queue empty.
        waitFor { startedPlayer(activity).also { player = it } != null }
        assertEquals("8-3", player!!.getStringExtra("episode_id"))
    }

    @Test
    fun theDescriptionOpensAndClosesAndTheEpisodesSwitchTiles() {
        val activity = open("8")
        waitFor { activity.seasonsReady && activity.seasons.isNotEmpty() }
        activity.binding.txtDescriptionToggle.performClick()
        // Expanding lifts the line limit to Int.MAX_VALUE, and collapsing sets it back to 2.
        assertEquals(Int.MAX_VALUE, activity.binding.txtDescription.maxLines)
        activity.binding.txtDescriptionToggle.performClick()
        assertEquals(2, activity.binding.txtDescription.maxLines)
        // The chosen tab (cards, at first) carries the selected background; the other none.
        assertTrue(activity.binding.txtModeCards.background != null && activity.binding.txtModeSquares.background == null)
        activity.binding.txtModeSquares.performClick()
        // The chosen layout is stored in SessionStore's preferences under episodes_mode.
        assertEquals("squares", SessionStore.sp.getString("episodes_mode", null))
        assertTrue(activity.binding.txtModeSquares.background != null && activity.binding.txtModeCards.background == null)
        // The squares are EpisodeAdapter's compact rows; one plays its episode.
        val rv = activity.binding.rvEpisodes
        rv.measure(0, 0); rv.layout(0, 0, 1000, 1000)
        (rv.findViewHolderForAdapterPosition(1) as app.detail.RetryViewHolder).itemView.performClick()
        var player: Intent? = null
        waitFor { startedPlayer(activity).also { player = it } != null }
        assertEquals("8-2", player!!.getStringExtra("episode_id"))
        activity.binding.txtModeCards.performClick()
        assertEquals("cards", SessionStore.sp.getString("episodes_mode", null))
    }

    @Test
    fun theResumeCardPlaysTheStoredEpisode() {
        // The keys are made per account through accountKey. commit() writes at once, so the values
        // are there before the activity reads them.
        SessionStore.sp.edit().putString(SessionStore.accountKey("resume_post_id"), "8")
            .putString(SessionStore.accountKey("resume_episode_id"), "8-2").commit()
        val activity = open("8")
        // The resume card becomes visible only once the stored title matches and the seasons have
        // loaded.
        waitFor { activity.seasonsReady && activity.binding.resumeContainer.visibility == View.VISIBLE }
        activity.binding.resumeContainer.performClick()
        var player: Intent? = null
        waitFor { startedPlayer(activity).also { player = it } != null }
        assertEquals("8-2", player!!.getStringExtra("episode_id"))
    }

    @Test
    fun shareOffersTheTitlesLink() {
        val activity = open("7")
        waitFor { activity.loadState.ready }
        activity.binding.btnShare.performClick()
        // The started intent wraps the actual send intent in EXTRA_INTENT, as a share chooser
        // does.
        val send = shadowOf(activity).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        // The shared text starts with the title and a newline and ends with the title's /movie/7
        // path.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT)!!.startsWith("Harbor\n") && send.getStringExtra(Intent.EXTRA_TEXT)!!.endsWith("/movie/7"))
    }

    @Test
    fun theTrailerPlaysInItsPreviewWhereLikeCountsAndFullScreenOpensThePlayer() {
        val activity = open("7")
        waitFor { activity.loadState.ready }
        // use closes the TLS setup once the block ends, even if an assertion in it fails.
        testing.TestTls(server).use { trailerPreview(activity) }
    }

    private fun trailerPreview(activity: DetailActivity) {
        activity.binding.btnTrailer.performClick()
        val sheet = ShadowDialog.getLatestDialog()
        assertEquals("Harbor", sheet.findViewById<TextView>(R.id.media_preview_dialog_21)!!.text.toString())
        // The extractor (over https) resolves the page, and the preview's player is given its stream.
        val player = sheet.findViewById<androidx.media3.ui.PlayerView>(R.id.media_preview_dialog_16)!!
        // The stream is resolved and handed to the preview's player asynchronously, so the wait is
        // for a current media item.
        waitFor { player.player?.currentMediaItem != null }
        assertEquals(video.url("/t.webm"), player.player!!.currentMediaItem!!.localConfiguration!!.uri.toString())
        // The tap on media_preview_dialog_10 must turn media_preview_dialog_11 visible with a
        // count of 1.
        sheet.findViewById<View>(R.id.media_preview_dialog_10)!!.performClick()
        val likes = sheet.findViewById<TextView>(R.id.media_preview_dialog_11)!!
        waitFor { likes.visibility == View.VISIBLE }
        assertEquals("1", likes.text.toString())
        // This tap closes the sheet and starts the player with the trailer's page address, not the
        // resolved stream.
        sheet.findViewById<View>(R.id.media_preview_dialog_19)!!.performClick()
        assertFalse(sheet.isShowing)
        assertEquals(trailer, startedPlayer(activity)!!.getStringExtra("direct_url"))
    }

    @Test
    fun aSeriesBellKeepsTheWishForItsNewEpisodes() {
        val activity = open("8")
        waitFor { activity.loadState.ready }
        assertEquals(View.VISIBLE, activity.binding.btnBell.visibility)
        // The tint before the tap is kept so it can be compared with the tint after.
        val off = activity.binding.btnBell.colorFilter
        activity.binding.btnBell.performClick()
        // Tapping the bell adds the title's id to push_post_topics in storage.Prefs.
        assertEquals(setOf("8"), storage.Prefs.sp.getStringSet("push_post_topics", emptySet()))
        // The bell's tint tells its states apart (refreshBellFab: detail_color off, active_color on).
        org.junit.Assert.assertNotEquals(off, activity.binding.btnBell.colorFilter)
    }

    @Test
    fun aLongSeasonLoadsItsSecondPageAtTheEndOfThePage() {
        val activity = open("10")
        waitFor { activity.seasonAdapter.itemCount > 0 }
        // All 25 episodes are counted at once, and the count label shows the same number.
        assertEquals(25, activity.seasonAdapter.itemCount)
        assertEquals("25", activity.binding.txtEpisodeCount.text.toString())
        // Scrolling to the bottom of the page must keep all 25 rows loaded, ending with 10-25.
        scrollToTheEnd(activity)
        waitFor { shown(activity).size == 25 }
        assertEquals("10-25", shown(activity).last().episode.id)
    }

    @Test
    fun theOtherOrderLoadsTheSeasonFromItsLastEpisode() {
        val activity = open("10")
        waitFor { activity.seasonAdapter.itemCount > 0 }
        // Reversing the order reloads the season so that it starts from episode 25. The button is
        // enabled again once that load is done.
        activity.binding.btnSortOrder.performClick()
        waitFor { shown(activity).first().episode.id == "10-25" }
        assertEquals(25, shown(activity).first().number)
        assertTrue(activity.binding.btnSortOrder.isEnabled)
    }

    @Test
    fun aLinkedEpisodeIsOutlinedOnceItsRowIsLaidOut() {
        val intent = Intent(RuntimeEnvironment.getApplication(), DetailActivity::class.java)
            .putExtra("post_id", "10").putExtra("highlight_episode_id", "10-3")
        val activity = Robolectric.buildActivity(DetailActivity::class.java, intent).setup().get()
        waitFor { activity.seasonAdapter.itemCount > 0 }
        val rv = activity.binding.rvEpisodes
        rv.measure(0, 0); rv.layout(0, 0, 1000, 1000)
        // highlightEpisodeId is cleared once the outline has been applied, while the highlighter
        // keeps the target in targetTag.
        waitFor { activity.highlightEpisodeId.isEmpty() }
        assertEquals("10-3", activity.episodeHighlighter.targetTag)
    }

    @Test
    fun thePanelsCreditShowsWhenThePanelCitesItsSources() {
        // PanelSettings.settings is global, so the old value is saved here and put back in
        // finally; otherwise later tests would see this panel.
        val before = app.companion.PanelSettings.settings
        // The panel's settings as a reachable panel gives them (ConfigFetch refuses its settings file: README).
        app.companion.PanelSettings.settings = before.copy(available = true, name = "Nightly", references = true)
        try {
            val activity = open("7")
            waitFor { activity.binding.creditText.visibility == View.VISIBLE }
            assertTrue(activity.binding.creditText.text.toString().contains("Nightly"))
        } finally {
            app.companion.PanelSettings.settings = before
        }
    }

    private fun scrollToTheEnd(activity: DetailActivity) {
        val scroll = activity.binding.scrollView
        // The scroll view is measured exactly 1000 by 10 pixels, so its content is far taller than
        // the viewport. Scrolling by the child's height then reaches the bottom.
        scroll.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(10, View.MeasureSpec.EXACTLY))
        scroll.layout(0, 0, 1000, 10)
        scroll.scrollTo(0, scroll.getChildAt(0).height)
    }

    @Test
    fun theCastRowShowsTheTitlesActorsAndOpensOne() {
        val activity = open("7")
        waitFor { activity.binding.castSection.visibility == View.VISIBLE }
        val rv = activity.binding.rvCast
        // The cast list needs a layout pass before its first row has a view holder to click.
        rv.measure(0, 0); rv.layout(0, 0, 1000, 300)
        rv.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        assertEquals(com.garvenix.orgs.ui.actor.ActorActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun continueWatchingPreparesTheAskedEpisodeOnceTheSeasonsHaveLoadedAndOpensThePlayerWithIt() {
        // A bare Activity serves as the caller, so openEpisode's intent can be read from its
        // shadow.
        val from = Robolectric.buildActivity(android.app.Activity::class.java).setup().get()
        ActivityLauncher.openEpisode(from, "8", "8-3", "Meadow", "")
        val activity = Robolectric.buildActivity(DetailActivity::class.java, shadowOf(from).nextStartedActivity).setup().get()
        // peekNextStartedActivity does not consume the intent, which leaves it for startedPlayer
        // below.
        waitFor { shadowOf(activity).peekNextStartedActivity() != null }
        val player = startedPlayer(activity)!!
        assertEquals("8-3", player.getStringExtra("episode_id"))
        // The player got ready here (PrepareCoroutine) and is handed over by token.
        assertTrue(player.hasExtra("prepared_session_token"))
        // distinct() allows repeated requests, but only episode 8-3's stream may have been
        // fetched.
        assertEquals(listOf("/3.webm"), video.requested.distinct())
        // The session is taken back by its token and released, so the prepared player does not
        // outlive the test.
        app.playback.PlaybackPreparer.releaseSession(app.playback.PlaybackPreparer.takeSession(player.getStringExtra("prepared_session_token")!!)!!)
        // Preparing 8-3 also switched the screen to its season, S2.
        assertEquals("S2", activity.binding.txtSeason.text.toString())
    }

    /** No server of the asked episode gets ready (the stand-in has none on port 9): its sources are offered instead. */
    @Test
    fun continueWatchingWithNoServerReadyOffersTheSources() {
        val from = Robolectric.buildActivity(android.app.Activity::class.java).setup().get()
        ActivityLauncher.openEpisode(from, "8", "8-1", "Meadow", "")
        val activity = Robolectric.buildActivity(DetailActivity::class.java, shadowOf(from).nextStartedActivity).setup().get()
        // With no server ready, the sources are offered in an AlertDialog instead of a player.
        waitFor { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true }
        // Episode 8-1 has one source, so the list holds one entry.
        assertEquals(1, (ShadowDialog.getLatestDialog() as AlertDialog).listView.adapter.count)
        assertEquals(null, startedPlayer(activity))
    }

    @Test
    fun similarAndRecommendedTitlesOpenTheirDetail() {
        val activity = open("7")
        // The similar titles (DetailLoadLauncher) and the recommended ones load side by side.
        waitFor { activity.recommendedAdapter.itemCount > 0 && activity.similarAdapter.itemCount > 0 }
        // Similar titles are 9 only, while recommended titles are 8 and 9, in any order.
        assertEquals(listOf("9"), activity.similarAdapter.items.map { it.id })
        assertEquals(setOf("8", "9"), activity.recommendedAdapter.items.map { it.id }.toSet())
        // In each row the first item is tapped. That must start DetailActivity with that item's
        // post_id.
        for (rv in listOf(activity.binding.rvSimilar, activity.binding.rvRecommended)) {
            rv.measure(0, 0); rv.layout(0, 0, 1000, 300)
            rv.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
            val next = shadowOf(activity).nextStartedActivity
            assertEquals(DetailActivity::class.java.name, next.component!!.className)
            assertEquals((rv.adapter as posters.PosterRowAdapter).items[0].id, next.getStringExtra("post_id"))
        }
    }

    @Test
    fun likeAndMyListGoToTheServer() {
        val activity = open("7")
        waitFor { activity.loadState.ready }
        // Like and My list show their words (My list's moves with its button into the action row).
        for ((button, word) in listOf(activity.binding.btnLike to R.string.comments_react_like, activity.binding.btnFavorite to R.string.my_list))
            // findViewsWithText collects the views inside the button that show the word. single()
            // demands exactly one, and isShown demands that it is visible.
            assertTrue(ArrayList<View>().also { button.findViewsWithText(it, activity.getString(word), View.FIND_VIEWS_WITH_TEXT) }.single().isShown)
        activity.binding.btnLike.performClick()
        waitFor { activity.loadedLike }
        assertEquals("1", activity.binding.txtLikeCount.text.toString())
        // A second like takes it back.
        activity.binding.btnLike.performClick()
        // A second tap on Like removes the like, and with no likes left the count is hidden.
        waitFor { !activity.loadedLike }
        assertEquals(View.GONE, activity.binding.txtLikeCount.visibility)

        activity.binding.btnFavorite.performClick()
        // Adding to My list shows up in Favorites.
        waitFor { Favorites.contains("7") }
    }

    @Test
    fun aTitleAddedToMyListSignedOutShowsInMyListAndIsRemovedThere() {
        val activity = open("7")
        waitFor { activity.loadState.ready }
        activity.binding.btnFavorite.performClick()
        waitFor { Favorites.contains("7") }
        val app = RuntimeEnvironment.getApplication()
        // My list reads Favorites, so the title just added is its only row.
        val myList = Robolectric.buildActivity(MyListActivity::class.java, Intent(app, MyListActivity::class.java)).setup().get()
        assertEquals(listOf("7"), myList.adapter.sourceItems.map { it.id })
        // A long press asks for confirmation, and the positive button removes the title from the
        // list and from Favorites.
        myList.binding.recyclerView.rowAt(0).performLongClick()
        (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor { myList.adapter.sourceItems.isEmpty() }
        assertFalse(Favorites.contains("7"))
    }

    @Test
    fun aSignedOutLikeCountsOnceWhenTheTitleOpensAgain() {
        val first = open("7")
        waitFor { first.loadState.ready }
        first.binding.btnLike.performClick()
        waitFor { first.loadedLike }
        // Opening the same title again must show the stored like and still count it once, giving 1
        // and not 2.
        val again = open("7")
        waitFor { again.loadState.ready }
        assertTrue(again.loadedLike)
        assertEquals("1", again.binding.txtLikeCount.text.toString())
    }

    @Test
    fun aDislikeTakesThePlaceOfTheLike() {
        val activity = open("7")
        waitFor { activity.loadState.ready }
        activity.binding.btnLike.performClick()
        waitFor { activity.loadedLike }
        // A dislike replaces the like: the like flag clears, its count hides, and the dislike
        // count shows 1.
        activity.binding.btnDislike.performClick()
        waitFor { activity.loadedDislike }
        assertFalse(activity.loadedLike)
        assertEquals(View.GONE, activity.binding.txtLikeCount.visibility)
        assertEquals("1", activity.binding.txtDislikeCount.text.toString())
    }

    @Test
    fun theOwnReactionCountsOnceAndAFailedDislikeIsSetAnyway() {
        // Writing user_id to garvenix_prefs_v2 makes the app treat the user as signed in, and the
        // like is then sent to the server before the title opens.
        RuntimeEnvironment.getApplication().getSharedPreferences("garvenix_prefs_v2", Context.MODE_PRIVATE).edit()
            .putString("user_id", "u1").commit()
        runBlocking { RemoteRepository.rateLike("7", "like") }
        val activity = open("7")
        waitFor { activity.loadState.ready }
        assertTrue(activity.loadedLike)
        // The shown count is 1 while baseLikes is 0, so the user's own like, loaded from the
        // server, is not counted twice.
        assertEquals(0, activity.baseLikes)
        assertEquals("1", activity.binding.txtLikeCount.text.toString())

        // With no answer the tapped reaction is set all the same (ToggleReactionTask), the counts kept.
        server.stop()
        activity.binding.btnDislike.performClick()
        waitFor { activity.loadedDislike }
        assertFalse(activity.loadedLike)
        assertEquals("1", activity.binding.txtDislikeCount.text.toString())
    }

    @Test
    fun ratingTheTitleShowsTheNewAverage() {
        val activity = open("7")
        waitFor { activity.loadState.ready }
        activity.binding.btnRating.performClick()
        val sheet = ShadowDialog.getLatestDialog()
        // Sending without stars does nothing.
        sheet.findViewById<View>(com.garvenix.orgs.R.id.submit_row)!!.performClick()
        assertTrue(sheet.isShowing)
        // A single four-star rating makes the shown average "4.0".
        sheet.findViewById<View>(com.garvenix.orgs.R.id.rate_star4)!!.performClick()
        sheet.findViewById<View>(com.garvenix.orgs.R.id.submit_row)!!.performClick()
        waitFor { !sheet.isShowing }
        assertEquals("4.0", activity.binding.txtRating.text.toString())
    }

    @Test
    fun aWrittenReviewIsListedWhenTheSheetOpensAgain() {
        val activity = open("7")
        waitFor { activity.loadState.ready }
        activity.binding.btnRating.performClick()
        val sheet = ShadowDialog.getLatestDialog()
        sheet.findViewById<View>(com.garvenix.orgs.R.id.rate_star5)!!.performClick()
        sheet.findViewById<android.widget.EditText>(com.garvenix.orgs.R.id.input_text)!!.setText("A calm film")
        sheet.findViewById<View>(com.garvenix.orgs.R.id.submit_row)!!.performClick()
        waitFor { !sheet.isShowing }
        activity.binding.ratingChip.performClick()
        // A depth-first search of the view tree for the first RecyclerView in the review sheet.
        fun find(v: View): RecyclerView? = v as? RecyclerView
            ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        val list = find(ShadowDialog.getLatestDialog().window!!.decorView)!!
        waitFor { list.adapter!!.itemCount == 1 }
        // The review's text comes back as the content of the only Comment in the list.
        assertTrue(((list.adapter as app.account.MultiTypeAdapter).items as List<*>).map { (it as Comment).content } == listOf("A calm film"))
    }

    /** The review sheet's rows (MultiTypeAdapter viewType 9): a like signed out asks for a sign-in (BadgeDetails kind 3) and sends nothing. */
    @Test
    fun reviewsShowAsRatedRowsAndALikeSignedOutAsksForASignIn() {
        // The review is stored with four stars and the text "Calm" before the title opens.
        runBlocking { RemoteRepository.addReview("7", 4, "", "Calm", "u2", "Ann") }
        val activity = open("7")
        waitFor { activity.loadState.ready }
        activity.binding.ratingChip.performClick()
        val list = ShadowDialog.getLatestDialog().findViewById<RecyclerView>(R.id.subtitle_2)!!
        waitFor { list.adapter!!.itemCount == 1 }
        list.measure(0, 0); list.layout(0, 0, 1000, 2000)
        val row = list.findViewHolderForAdapterPosition(0)!!.itemView
        assertEquals("Calm", row.findViewById<TextView>(R.id.progress_bar_3)!!.text.toString())
        val stars = listOf(R.id.star_view1, R.id.star_view2, R.id.star_view3, R.id.star_view4, R.id.star_view5)
            .map { shadowOf(row.findViewById<ImageView>(it)!!.drawable).createdFromResId }
        // A rating of 4 fills the first four stars and leaves the fifth empty.
        assertEquals(List(4) { R.drawable.ic_star_filled } + R.drawable.ic_star_empty, stars)
        row.findViewById<View>(R.id.id_web_link)!!.performClick()
        // Signed out, the like on a review opens the sign-in dialog instead of sending.
        assertTrue(ShadowDialog.getLatestDialog().findViewById<View>(R.id.login_submit_button)?.isShown == true)
        val id = (((list.adapter as app.account.MultiTypeAdapter).items as List<*>)[0] as Comment).id
        // The server was asked for no reaction on this review.
        assertEquals(0, server.reactionsAsked(id))
    }

    @Test
    fun anUnknownTitleShowsNotFoundAndABlankIdCloses() {
        val activity = open("404")
        // An id the server does not know makes loading fail and shows the error view with its
        // message.
        waitFor { activity.loadState.failed }
        assertEquals(View.VISIBLE, activity.detailLoadingView.errorView.visibility)
        assertEquals("Poster not found", activity.detailLoadingView.messageView.text.toString())

        // A blank post_id makes the activity finish during setup.
        assertTrue(open("").isFinishing)
    }
}
