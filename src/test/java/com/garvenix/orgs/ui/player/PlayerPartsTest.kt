/*
 * Checks single player features on a player started from the detail screen's episode row:
 * picture-in-picture hint, quality popup, play and pause, resize, the no-ads offer, midroll ads,
 * the season and audio sheets and the settings dialog. play resets the app, serves one series
 * whose episodes each carry a 480p and a 720p source, taps an episode and returns the player once
 * it is ready or ended. Two hooks let a test act before the detail screen opens and right after
 * the player is built. Tests that change the global AdManager.config restore it in finally, and
 * waitFor pumps the main looper until background work posts its results.
 */
package com.garvenix.orgs.ui.player

import android.content.Intent
import android.os.Looper
import android.widget.LinearLayout
import android.widget.ScrollView
import androidx.media3.common.Player
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import android.widget.TextView
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.DefaultTimeBar
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import app.ads.AdManager
import api.ApiServer
import com.garvenix.orgs.ui.detail.DetailActivity
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.ConscryptMode
import testing.AppStart
import testing.TestKeyStore
import com.garvenix.orgs.ui.MainActivity
import com.garvenix.orgs.ui.account.AccountTestServer
import testing.TestApi
import testing.WavServer

/** The player parts (resize, quality pick) on a player started from the detail screen's episode row. */
@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
class PlayerPartsTest {
    /**
     * Every episode's two sources point at /1.wav and /1b.wav on this 30-second audio.
     */
    private val media = WavServer(seconds = 30)
    /**
     * Nullable because only play sets it, and each call replaces it.
     */
    private var api: ApiServer? = null

    @After
    fun tearDown() {
        api?.stop()
        media.stop()
    }

    /**
     * Same polling as in the other player tests: 20 s at most, with 50 ms of looper time and 10 ms
     * of real sleep per round.
     */
    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(10)
        }
    }

    /** Opens the title's detail screen (a season of [pick] + 1 episodes), taps episode [pick] and starts the player it opens, once playing. */
    private fun play(pick: Int = 0, files: Map<String, String> = emptyMap(), before: () -> Unit = {}, started: (PlayerActivity) -> Unit = {}): PlayerActivity {
        // Each call prepares the app and starts a new API, so a test can call play more than once.
        AppStart.prepare()
        // Example: pick = 2 gives episodes 7-1, 7-2 and 7-3, each with a 480p /1.wav source and a
        // 720p /1b.wav source. Extra files such as points.json are merged into the served set.
        api = TestApi.start(files + mapOf("posters.json" to """[{"id":"7","type":"serie","title":"Fen","seasons":[{"id":1,"title":"S1","episodes":[""" + (1..pick + 1).joinToString(",") { """
            {"id":"7-$it","number":$it,"title":"One","sources":[{"url":"${media.url("/1.wav")}","quality":"480p"},{"url":"${media.url("/1b.wav")}","quality":"720p"}]}""" } + "]}]}]"),
            mapOf("autoplay_servers" to true))
        // Runs after the API is up but before the detail screen opens, which gives sign-in steps a
        // place.
        before()
        val detail = Robolectric.buildActivity(DetailActivity::class.java,
            Intent(RuntimeEnvironment.getApplication(), DetailActivity::class.java).putExtra("post_id", "7")).setup().get()
        // A count above pick ensures the row to tap exists.
        waitFor { detail.seasonsReady && detail.seasonAdapter.itemCount > pick }
        val rv = detail.binding.rvEpisodes
        // Scrolling first brings row pick into range. measure(0, 0) is an unspecified spec, and
        // the 1000-pixel layout then binds the visible rows.
        rv.scrollToPosition(pick); rv.measure(0, 0); rv.layout(0, 0, 1000, 1000)
        rv.findViewHolderForAdapterPosition(pick)!!.itemView.performClick()
        waitFor { shadowOf(detail).peekNextStartedActivity() != null }
        val player = Robolectric.buildActivity(PlayerActivity::class.java, shadowOf(detail).nextStartedActivity).setup().get()
        // Runs before playback is ready, so a test can check state set while loading.
        started(player)
        // Ended counts as started because the audio may be consumed at once.
        waitFor { player.player?.playbackState.let { it == Player.STATE_READY || it == Player.STATE_ENDED } }
        return player
    }

    @Test
    fun aResizedPlayerViewIsThePictureInPictureSourceHint() {
        val player = play()
        // Laid out at 200 × 100, the player view's bounds must become the picture-in-picture
        // sourceRectHint.
        player.binding.playerView.layout(0, 0, 200, 100)
        val hint = player.buildPipParams().sourceRectHint!!
        assertEquals(200 to 100, hint.width() to hint.height())
    }

    @Test
    fun theQualityPopupSwitchesToTheSourceOfThePickedQuality() {
        val player = play()
        player.binding.qualityButton.performClick()
        val popup = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow!!
        val rows = (popup.contentView as ScrollView).getChildAt(0) as LinearLayout
        // Row 1 is the second source, the 720p one.
        assertEquals("720p", rows.getChildAt(1).contentDescription)
        rows.getChildAt(1).performClick()
        // The switch happens within the click: currentUrl is the 720p source right after it.
        assertEquals(media.url("/1b.wav"), player.currentUrl)
    }

    @Test
    fun thePlayPauseButtonPausesAndResumes() {
        val player = play()
        // The button is shown within a phone's width held upright, where the user can tap it.
        val button = player.binding.playPauseButton
        // The on-screen x must keep the whole button inside the display width.
        val at = IntArray(2).also { button.getLocationOnScreen(it) }
        assertTrue(button.isShown && button.width > 0 && at[0] >= 0 && at[0] + button.width <= player.resources.displayMetrics.widthPixels)
        // The control names what a tap does: pause while the title plays, play once paused.
        assertEquals(player.getString(com.garvenix.orgs.R.string.a11y_pause), player.binding.playPauseButton.text.toString())
        player.binding.playPauseButton.performClick()
        // playWhenReady and isPaused must agree after each click, and the label flips with them.
        assertTrue(!player.player!!.playWhenReady && player.isPaused)
        assertEquals(player.getString(com.garvenix.orgs.R.string.a11y_play), player.binding.playPauseButton.text.toString())
        player.binding.playPauseButton.performClick()
        assertTrue(player.player!!.playWhenReady && !player.isPaused)
    }

    @Test
    fun theResizeButtonCyclesTheVideoFit() {
        val player = play()
        // One click from the starting mode must lead to RESIZE_MODE_FILL.
        player.binding.resizeButton.performClick()
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_FILL, player.binding.playerView.resizeMode)
    }

    /** Signed in, the main screen fetches the wallet: the no-ads offer shows its price, and its watch button is enabled only for a balance that covers it. */
    @Test
    fun theNoAdsOffersWatchButtonNeedsABalanceThatCoversThePrice() {
        // A balance of 50 covers the cost of 40, a balance of 10 does not. Each round builds its
        // own API and player through play.
        for ((name, covered) in listOf("kim" to true, "sam" to false)) {
            // before installs a key store, registers the account and waits until the main screen
            // shows its balance, so the player opens signed in.
            val player = play(files = mapOf("points.json" to """{"costs": {"no_ads": 40}, "balances": {"kim": 50, "sam": 10}}"""), before = {
                TestKeyStore.install()
                AccountTestServer.register(name, "secret1")
                val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
                waitFor { main.binding.secondText.text.toString() == if (covered) "50" else "10" }
            })
            player.binding.noAdsButton.performClick()
            val watch = ShadowDialog.getLatestDialog()!!.findViewById<TextView>(com.garvenix.orgss.R.id.watch_ad_button)!!
            // The watch button shows the price of 40 and is enabled only in the covered round.
            assertTrue(watch.text.contains("40") && watch.isEnabled == covered)
            player.player!!.pause()
            // This round's API is stopped before the next round starts another.
            api?.stop()
        }
    }

    @Test
    fun theNoAdsOffersOtherButtonStartsTheRewardedPointsSeries() {
        val player = play()
        player.binding.noAdsButton.performClick()
        // This view is the offer's other button, the one that starts the rewarded series.
        ShadowDialog.getLatestDialog()!!.findViewById<android.view.View>(com.garvenix.orgss.R.id.player_click_listener_3)!!.performClick()
        waitFor { player.adRequestState != null }
        assertEquals("points_rewarded", player.adRequestState!!.placement)
        assertEquals(player.getString(com.garvenix.orgs.R.string.loading_ad), player.binding.claimReward.text.toString())
        // While the ad loads, the player stays paused and the claim button is disabled, showing
        // the loading text.
        assertTrue(player.isPaused && !player.binding.claimReward.isEnabled)
    }

    /** The offer's watch button spends the points on no-ads time (NoAdsFlagCoroutine); signed out the spend is refused, and the player plays on. */
    @Test
    fun theNoAdsOffersWatchButtonSpendsThePointsThenPlaysOn() {
        val player = play()
        player.binding.noAdsButton.performClick()
        // No account is registered here, so the spend is made signed out.
        ShadowDialog.getLatestDialog()!!.findViewById<android.view.View>(com.garvenix.orgss.R.id.watch_ad_button)!!.performClick()
        // Right after the click the player is already paused and idle, before the spend's answer
        // arrives.
        assertTrue(player.isPaused && player.player!!.playbackState == Player.STATE_IDLE)
        waitFor { ShadowToast.getTextOfLatestToast() == "not_signed_in" }
        // Once the refusal arrives, playback resumes to ready or ended.
        waitFor { !player.isPaused && player.player?.playbackState.let { it == Player.STATE_READY || it == Player.STATE_ENDED } }
    }

    /** The series the ads stand-in never fills ends (h_2 onEnded, PlayerActivity.setConnected): FlagTask kind 1 takes its ad row away. */
    @Test
    fun anUnfilledRewardedSeriesEndsAndItsAdRowGoes() {
        val player = play()
        player.binding.noAdsButton.performClick()
        ShadowDialog.getLatestDialog()!!.findViewById<android.view.View>(com.garvenix.orgss.R.id.player_click_listener_3)!!.performClick()
        waitFor { player.adRequestState != null }
        // Both the ad controls and the claim button must end up GONE once the unfilled series
        // ends.
        waitFor { player.binding.adControls.visibility == android.view.View.GONE && player.binding.claimReward.visibility == android.view.View.GONE }
    }

    /** The season sheet opens on the playing episode's row: renderSeasonTabs posts TaskRunnable kind 5. */
    @Test
    fun theSeasonSheetIsScrolledToThePlayingEpisode() {
        // Twelve episodes are served and the last is played, so the sheet has to scroll to reach
        // its row.
        val player = play(pick = 11)
        waitFor { player.seasons.isNotEmpty() }
        player.binding.seasonButton.performClick()
        val list = ShadowDialog.getLatestDialog()!!.findViewById<RecyclerView>(com.garvenix.orgs.R.id.recycler_view_3)!!
        // Idling runs the posted scroll before the positions are read.
        shadowOf(Looper.getMainLooper()).idle()
        // The rows above it are scrolled away and its row is laid out.
        assertTrue((list.layoutManager as LinearLayoutManager).findFirstVisibleItemPosition() > 0 && list.findViewHolderForAdapterPosition(11) != null)
    }

    /** The bar's audio button opens the audio and subtitle sheet (PlayerClickListener2 code 17): its subtitle link asks for a file (code 3), its audio list holds the playing track, and picking it makes that track the player's audio choice. */
    @Test
    fun theAudioSheetListsThePlayingTrackAndPickingItSelectsIt() {
        val player = play()
        player.player!!.pause()
        player.binding.audioButton.performClick()
        val sheet = ShadowDialog.getLatestDialog()!!
        sheet.findViewById<TextView>(com.garvenix.orgs.R.id.pick_subtitle_text)!!.performClick()
        // The subtitle link launches a GET_CONTENT request for a result.
        assertEquals(Intent.ACTION_GET_CONTENT, shadowOf(player).nextStartedActivityForResult.intent.action)
        // The audio list fills through posted work, so the looper is idled before reading row 0.
        shadowOf(Looper.getMainLooper()).idle()
        val row = sheet.findViewById<RecyclerView>(com.garvenix.orgs.R.id.audio_list)!!.findViewHolderForAdapterPosition(0)!!.itemView
        // single throws unless the player reports exactly one audio track.
        assertEquals(player.audioTracks.single(), row.findViewById<TextView>(com.garvenix.orgs.R.id.label_view)!!.text.toString())
        row.performClick()
        // Picking the row adds an override for the playing audio group, and the sheet closes.
        val group = player.player!!.currentTracks.groups.single { it.type == androidx.media3.common.C.TRACK_TYPE_AUDIO }.mediaTrackGroup
        assertTrue(player.player!!.trackSelectionParameters.overrides.containsKey(group) && !sheet.isShowing)
    }

    /** The ad groups the time bar draws. */
    private fun adMarkers(player: PlayerActivity): List<Long> {
        // DefaultTimeBar keeps its ad groups in private fields, read here by reflection. The array
        // can be longer than the group count, so only the first adGroupCount entries are kept.
        fun field(name: String) = DefaultTimeBar::class.java.getDeclaredField(name).apply { isAccessible = true }.get(player.binding.timeBar)
        return (field("adGroupTimesMs") as LongArray).take(field("adGroupCount") as Int)
    }

    @Test
    fun theMidrollCuesMarkTheTimeBarAndAnUnfilledAdGivesThePlayerBack() {
        // AdManager.config is global, so it is saved here and restored in finally.
        val saved = AdManager.config
        // One interstitial midroll, cued at 20 seconds.
        AdManager.config = AdManager.parseConfig(System.currentTimeMillis(), """{"results":{"player_midroll":{"ads":[
            {"placement_key":"player_midroll","ad_type":"interstitial","interstitial_unit_id":"u1","cue_positions_seconds":[20]}]}}}""")!!
        try {
            // Inside the started hook, before playback is ready, the cue must load and mark the
            // bar at 20_000 ms.
            val player = play { waitFor { it.adController.loadedCues.isNotEmpty() }; assertEquals(listOf(20_000L), adMarkers(it)) }
            player.player!!.pause()
            // Seeking to 21 s, past the cue, and then updating the state makes the controller run
            // it.
            player.seekTo(21_000L)
            player.player!!.play()
            player.updatePlaybackState()
            // The cue's ad runs; the stand-in fills none, and PlaybackStopCallback hands the screen back.
            waitFor { player.adController.loadedCues.isEmpty() }
            // The cue at 20 s is recorded as played. Its marker leaves the bar, the view gets the
            // same player back, and playback is set to continue.
            assertEquals(setOf("0@20"), player.adController.playedCueIds)
            assertEquals(emptyList<Long>(), adMarkers(player))
            assertSame(player.player, player.binding.playerView.player)
            assertTrue(player.player!!.playWhenReady)
        } finally {
            AdManager.config = saved
        }
    }

    private fun adLog(prefix: String) = org.robolectric.shadows.ShadowLog.getLogsForTag("AdManager").map { it.msg }.filter { it.startsWith(prefix) }

    @Test
    fun aMidrollsInterstitialIsRequestedOfTheAdCacheAheadOfItsCue() {
        val saved = AdManager.config
        // The cue sits at 55 s with a 40-second preload window.
        AdManager.config = AdManager.parseConfig(System.currentTimeMillis(), """{"results":{"player_midroll":{"ads":[{"placement_key":"player_midroll",
            "ad_type":"interstitial","interstitial_unit_id":"ca-app-pub-1/m1","fallback_interstitial_unit_id":"/1/m2","cue_positions_seconds":[55],"preload_seconds":40}]}}}""")!!
        try {
            val player = play()
            player.player!!.pause()
            // From 16 s the cue is 55 − 16 = 39 s away, inside the 40 s window, so the state
            // update starts preloading.
            player.seekTo(16_000L)
            player.player!!.play()
            player.updatePlaybackState()
            // Within the cue's preload time its units load for the cache, the second through AdLoadAction; the stand-in fills neither.
            waitFor { adLog("INTER cache no fill").isNotEmpty() }
            // Both units fail in order, first on ADMOB and then the fallback on ADX. Only the text
            // before " code" is compared.
            assertEquals(listOf("INTER cache failed net=ADMOB", "INTER cache failed net=ADX"), adLog("INTER cache failed").map { it.substringBefore(" code") })
            // The same signature is not asked again within 30 s, and the cue has not run yet.
            player.updatePlaybackState()
            // The second update, within 30 s, adds no request, so the load count stays at 2.
            assertEquals(2, adLog("INTER cache load").size)
            // 16 s is before the cue, so nothing has played.
            assertTrue(player.adController.playedCueIds.isEmpty())
        } finally {
            AdManager.config = saved
        }
    }

    @Test
    fun theSettingsDialogMarksARangeAndRefusesAnEndBeforeItsStart() {
        val player = play()
        // Paused so each seekTo position holds while it is marked.
        player.player!!.pause()
        player.binding.settingsButton.performClick()
        val dialog = ShadowDialog.getLatestDialog()!!
        val label = dialog.findViewById<TextView>(com.garvenix.orgs.R.id.range_label)!!
        // mark seeks first and then taps, so the range button takes the current position.
        fun mark(id: Int, atMs: Long) { player.seekTo(atMs); dialog.findViewById<android.view.View>(id)!!.performClick() }
        mark(com.garvenix.orgs.R.id.range_start, 5_000L)
        mark(com.garvenix.orgs.R.id.range_end, 12_000L)
        // Marks at 5 s and 12 s show as "0:05 - 0:12".
        assertEquals("0:05 - 0:12", label.text.toString())
        mark(com.garvenix.orgs.R.id.range_start, 12_000L)
        // An end at 3 s after a start at 12 s is refused: both marks show as unset and a toast
        // explains why.
        mark(com.garvenix.orgs.R.id.range_end, 3_000L)
        assertEquals("--:-- - --:--", label.text.toString())
        assertEquals("The end must come after the start.", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun theSettingsDialogsSpeedSliderSetsThePlayersSpeed() {
        val player = play()
        player.binding.settingsButton.performClick()
        val bar = ShadowDialog.getLatestDialog()!!.findViewById<android.widget.SeekBar>(com.garvenix.orgs.R.id.speed_bar)!!
        // One right key press raises the bar's progress by its key step.
        bar.onKeyDown(android.view.KeyEvent.KEYCODE_DPAD_RIGHT, android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_DPAD_RIGHT))
        // Speed is (progress + 25) / 100, so progress 75 gives 1.0 and any higher progress is
        // faster.
        val speed = (bar.progress + 25) / 100f
        assertTrue(speed > 1f)
        assertEquals(speed, player.player!!.playbackParameters.speed, 0f)
        // The speed label shows the same value through formatFloatTrimmed.
        assertEquals(player.getString(com.garvenix.orgs.R.string.speed_x, PlayerActivity.formatFloatTrimmed(speed)), player.binding.speedValue.text.toString())
    }
}
