/*
 * Drives AdManager against a local API that serves a feed, earning and rewards data, and the ads
 * config ADS. It checks how each placement reads its units and how each ad kind falls back when no
 * unit fills. setUp starts the server and installs a config parsed from ADS with the current time.
 * tearDown restores the saved config, clears isLoading and stops the server, so the static
 * AdManager state does not carry into the next test. waitFor advances the main looper 50 ms at a
 * time and throws after ten seconds. adLog reads AdManager's log lines, so the order in which
 * units were tried can be compared.
 */
package app.ads

import android.content.Intent
import android.os.Looper
import android.view.View
import api.ApiServer
import app.home.FrameViewHolder
import app.home.HomeFragment
import com.garvenix.orgs.data.remote.RemoteRepository
import com.garvenix.orgs.data.remote.adUnitCache
import com.garvenix.orgs.ui.points.PointsActivity
import com.garvenix.orgs.ui.companion.SahrawyActivity
import com.garvenix.orgs.ui.detail.DetailActivity
import com.google.android.gms.ads.nativead.NativeAdView
import kotlinx.coroutines.runBlocking
import com.garvenix.orgs.ui.MainActivity
import java.time.Duration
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
import org.robolectric.shadows.ShadowLog
import testing.TestApi
import testing.TestKeyStore
import testing.TestTls

/**
 * The ads: the ad center's answer sets each placement's units and the caps; every placement loads
 * from the ads stand-in, which never fills, and takes the code's no-fill path.
 */
@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
class AdsTest {
    private lateinit var server: ApiServer
    private lateinit var saved: Snap

    @Before
    fun setUp() {
        // The third section holds both posters. earning.json allows 10 points per ad up to 5 ads
        // and lists lee, the user registered in the rewarded test. rewards.json offers a single
        // rewarded unit, r1.
        server = TestApi.start(mapOf(
            "posters.json" to """[{"id":"101","type":"movie","title":"Harbor"},{"id":"201","type":"serie","title":"Meadow"}]""",
            "home.json" to """[{"id":1,"title":"A","ids":["101"]},{"id":2,"title":"B","ids":["201"]},{"id":3,"title":"C","ids":["101","201"]}]""",
            "earning.json" to """{"enabled": true, "points_per_ad": 10, "daily_ad_cap": 5, "verified": ["lee"]}""",
            "rewards.json" to """{"policy_version": "1", "units": [{"unit_id": "ca-app-pub-1/r1", "format": "rewarded"}]}""",
            "ads.json" to ADS))
        // The ad center's answer, as AdManager.requestRefresh takes it (fetched over HTTPS in the first test).
        saved = AdManager.config
        // Parsing with the current time makes maybeRefresh treat this config as fresh.
        AdManager.config = AdManager.parseConfig(System.currentTimeMillis(), ADS)!!
    }

    @After
    fun tearDown() {
        AdManager.config = saved
        // isLoading is a flag on the shared AdManager object, so it is reset here or the next test
        // would start with it set.
        AdManager.isLoading.set(false)
        server.stop()
    }

    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(10)
        }
    }

    @Test
    fun theAdCentersAnswerGivesEachPlacementItsUnitsAndTheCaps() {
        // The ad center's client is HTTPS-only: the stand-in serves it over HTTPS, and a fresh fetch replaces the config.
        TestTls(server).use {
            // An empty answer parsed with time 0 leaves at at 0, so a positive at afterwards can
            // only come from the new fetch.
            AdManager.config = AdManager.parseConfig(0L, "{}")!!
            // Any fetch still running is waited out before a new one is requested, so the two
            // cannot overlap.
            waitFor { !AdManager.loading.get() }
            AdManager.requestRefresh()
            waitFor { !AdManager.loading.get() }
            assertTrue(AdManager.config.at > 0)
            // The raw answer is kept with its time.
            assertEquals(AdManager.config.at.toString(), app.library.SessionStore.sp.getString("ad_center_at_v1", null))
            assertTrue(app.library.SessionStore.sp.getString("ad_center_raw_v1", null)!!.contains("ca-app-pub-1/n1"))
            // single() fails unless the placement has exactly one ad, which matches the one entry
            // ADS gives home_between_sections.
            val native = AdManager.getAdsFor("home_between_sections").single()
            assertEquals("ca-app-pub-1/n1", native.native)
            assertEquals("ca-app-pub-1/n2", native.nativeBackup)
            val interstitial = AdManager.getAdsFor("content_poster_click_interstitial").single()
            assertEquals("ca-app-pub-1/i1", interstitial.primary)
            // The value 3 is frequency_cap from the interstitial entry. Its cooldown_seconds is
            // not checked here.
            assertEquals(3, interstitial.frequencyCap)
            val force = AdManager.config.force
            // The three cap values come from force_settings: interstitial_cap_enabled true, 120
            // seconds and a maximum of 2.
            assertTrue(force.interstitialCapEnabled)
            assertEquals(120, force.interstitialCapSeconds)
            assertEquals(2, force.interstitialCapMax)
            // home_feed_every 2 in force_settings becomes the feed's betweenSectionsInterval.
            assertEquals(2, AdManager.config.home.betweenSectionsInterval)
            // The app_open list under global_units is returned in the same order as in ADS.
            assertEquals(listOf("ca-app-pub-1/o1", "ca-app-pub-1/o2"), AdManager.getFallbackAds("app_open"))
            assertTrue(AdManager.hasAds("home_between_sections"))
            // tv_list_native does not appear in ADS's results, so it has no ads.
            assertFalse(AdManager.hasAds("tv_list_native"))
        }
    }

    @Test
    fun homeNativeCardGoesUnfilledAndTheFeedStays() {
        val main = Robolectric.buildActivity(MainActivity::class.java, Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java)).setup().get()
        waitFor { (main.getFragment(0) as? HomeFragment)?.sections?.size == 3 }
        val home = main.getFragment(0) as HomeFragment
        val list = home.binding!!.recyclerView
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 4000)
        // S0 S1 ad S2: the card sits after every second section.
        assertEquals(4, home.sectionAdapter.itemCount)
        val card = list.findViewHolderForAdapterPosition(2) as FrameViewHolder
        // Both units answer no fill, one after the other; then the card takes no space.
        waitFor { card.binding.container.visibility == View.GONE }
        // Both the container and the card's root are hidden, so the empty card leaves no gap in
        // the feed.
        assertEquals(View.GONE, card.binding.root.visibility)
        assertEquals(View.VISIBLE, list.visibility)
        assertFalse(main.isFinishing)
        // Bound again, the card's native ad view waits hidden for NativeAdBinder; no fill drops it again.
        list.adapter!!.bindViewHolder(card, 2)
        val adView = card.binding.container.getChildAt(0) as NativeAdView
        assertEquals(View.GONE, adView.visibility)
        // The view is finished only when it is hidden and has no children, which shows the second
        // no-fill also removed the NativeAdView.
        waitFor { card.binding.container.visibility == View.GONE && card.binding.container.childCount == 0 }
        assertEquals(View.VISIBLE, list.visibility)
    }

    @Test
    fun appOpenGoesUnfilledThroughEveryUnit() {
        val main = Robolectric.buildActivity(MainActivity::class.java, Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java)).setup().get()
        // The activity is attached first so the app-open ad has an activity to show in.
        AdManager.attachActivity(main)
        AdManager.showAppOpenOnResume(main)
        // The loading flag is already true when showAppOpenOnResume returns, before the looper
        // runs.
        assertTrue(AdManager.appOpenLoading.get())
        waitFor { !AdManager.appOpenLoading.get() }
        // Once every app_open unit has failed, no app-open ad is active and the screen stays open.
        assertFalse(AdManager.appOpenActive)
        assertFalse(main.isFinishing)
    }

    @Test
    fun rewardedAdForPointsGoesUnfilledAndTheScreenSaysSo() {
        // The sign-in is kept only once its session key is encrypted with the keystore (the test host has none).
        TestKeyStore.install()
        val form = mapOf("name" to "lee", "email" to "lee@example.com", "username" to "lee", "password" to "secret1")
        // lee signs up through RemoteRepository.auth, and the answer must be ok before the points
        // screen opens.
        assertTrue(runBlocking { RemoteRepository.auth("user/register", form, "lee@example.com", "") }.ok)
        val points = Robolectric.buildActivity(PointsActivity::class.java).setup().get()
        points.binding.watchAd.performClick()
        // adFailed becomes true after the only rewarded unit returns no fill.
        waitFor { points.rewardState.adFailed }
        // The third part of adUnitCache holds the rewarded units read from rewards.json, which is
        // only r1.
        assertEquals(listOf("ca-app-pub-1/r1"), RemoteRepository.adUnitCache.third.map { it.id })
        assertFalse(points.isFinishing)
    }

    @Test
    fun aFreshConfigIsNotFetchedAgainAndAdsOffAskTheStandInNothing() {
        // Parsed a moment ago: maybeRefresh leaves it alone for a minute.
        AdManager.maybeRefresh()
        // Calling maybeRefresh on the fresh config setUp installed starts no fetch, so loading
        // stays false.
        assertFalse(AdManager.loading.get())
        // Ads off (as TaskRunnable sets for an old WebView): no feed card and no app-open load.
        AdManager.adsEnabled = false
        try {
            val main = Robolectric.buildActivity(MainActivity::class.java, Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java)).setup().get()
            waitFor { (main.getFragment(0) as? HomeFragment)?.sections?.size == 3 }
            // Three items means only the sections are in the feed, with no ad card between them.
            assertEquals(3, (main.getFragment(0) as HomeFragment).sectionAdapter.itemCount)
            AdManager.showAppOpenOnResume(main)
            // With ads off, showAppOpenOnResume neither starts an app-open load nor marks an ad
            // active.
            assertFalse(AdManager.appOpenLoading.get())
            assertFalse(AdManager.appOpenActive)
        } finally {
            // adsEnabled is a shared flag, so it is turned back on in finally even if an assertion
            // fails.
            AdManager.adsEnabled = true
        }
    }

    /**
     * This keeps the message text of each line logged under the AdManager tag whose text starts
     * with the prefix.
     */
    private fun adLog(prefix: String) = ShadowLog.getLogsForTag("AdManager").map { it.msg }.filter { it.startsWith(prefix) }

    @Test
    @Config(qualifiers = "h4000dp") // the card stays on screen: one that leaves it drops its banner
    fun homeBannerGoesUnfilledThroughItsBackupAndTheFeedStays() {
        // The replacement turns the home placement into a banner whose unit is /1/b1 and whose
        // backup is ca-app-pub-1/b2. In the expected logs, the /1/ unit is logged as ADX and the
        // ca-app-pub unit as ADMOB, both here and for the interstitial.
        AdManager.config = AdManager.parseConfig(System.currentTimeMillis(), ADS.replace(
            "\"ad_type\":\"native\",\"native_ad_unit_id\":\"ca-app-pub-1/n1\",\"fallback_native_unit_id\":\"ca-app-pub-1/n2\"",
            "\"ad_type\":\"banner\",\"ad_unit_id\":\"/1/b1\",\"fallback_interstitial_unit_id\":\"ca-app-pub-1/b2\""))!!
        val main = Robolectric.buildActivity(MainActivity::class.java, Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java)).setup().get()
        waitFor { (main.getFragment(0) as? HomeFragment)?.sections?.size == 3 }
        val home = main.getFragment(0) as HomeFragment
        val list = home.binding!!.recyclerView
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 4000)
        assertEquals(4, home.sectionAdapter.itemCount)
        val card = list.findViewHolderForAdapterPosition(2) as FrameViewHolder
        // The banner's unit answers no fill, then its backup; then the card takes no space and the rows stay.
        waitFor { adLog("BANNER failed").size == 2 }
        // Everything from " code" onward is dropped, so only the networks and their order are
        // compared.
        assertEquals(listOf("BANNER failed net=ADX", "BANNER failed net=ADMOB"), adLog("BANNER failed").map { it.substringBefore(" code") })
        assertEquals(View.GONE, card.binding.container.visibility)
        assertEquals(View.GONE, card.binding.root.visibility)
        // The first section row stays visible while the ad card collapses.
        assertEquals(View.VISIBLE, list.findViewHolderForAdapterPosition(0)!!.itemView.visibility)
        assertFalse(main.isFinishing)
    }

    @Test
    fun aPosterInterstitialThatFailsToLoadLetsTheDetailScreenOpen() {
        val context = RuntimeEnvironment.getApplication()
        // The current user id and session key are saved here and restored in finally, because
        // SessionStore is shared across tests.
        val (savedUser, savedKey) = app.library.SessionStore.sp.getString("user_id", null) to app.library.SessionStore.sessionKey
        app.library.SessionStore.sp.edit().putString("user_id", "u1").commit()
        app.library.SessionStore.sessionKey = "k1"
        try {
            // The test server's base URL, with its scheme changed to https, is written before
            // ServerConfigManager.load runs.
            context.getSharedPreferences("garvenix_prefs_v2", android.content.Context.MODE_PRIVATE).edit()
                .putString("saved_api_base_v2", server.baseUrl().replace("http:", "https:")).commit()
            com.garvenix.orgs.data.remote.ServerConfigManager.load(context)
            // The companion page opens a title it was handed: the poster click's interstitial comes first.
            val companion = Robolectric.buildActivity(SahrawyActivity::class.java,
                Intent(context, SahrawyActivity::class.java).putExtra("public_work", """{"id":"101","title":"Harbor"}""")).setup().get()
            val web = shadowOf(companion.web)
            // Robolectric's WebView loads no page, so the page-finished callback is called
            // directly before the bridge request is sent.
            web.webViewClient.onPageFinished(companion.web, companion.startUrl)
            (web.getJavascriptInterface("SahrawyNative") as app.voice.CompanionJsBridge).request("1", "open_work", """{"id":"101"}""")
            // The wait lasts until an activity start has been recorded, which happens only after
            // the interstitial gives up.
            waitFor { shadowOf(companion).peekNextStartedActivity() != null }
            // Both units answered no fill (the second through the retry), then the detail screen opened.
            assertEquals(listOf("INTER failed net=ADMOB", "INTER failed net=ADX"), adLog("INTER failed").map { it.substringBefore(" code") })
            val next = shadowOf(companion).nextStartedActivity
            // Even though the interstitial failed to load, the detail screen is the activity that
            // was started.
            assertEquals(DetailActivity::class.java.name, next.component!!.className)
        } finally {
            app.library.SessionStore.sp.edit().putString("user_id", savedUser).commit()
            app.library.SessionStore.sessionKey = savedKey
        }
    }

    @Test
    fun aNewConfigsInterstitialsArePreloadedThroughEveryUnit() {
        Robolectric.buildActivity(MainActivity::class.java, Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java)).setup()
        TestTls(server).use {
            // Any fetch started by the main screen's start-up finishes before the refresh is
            // requested.
            waitFor { !AdManager.loading.get() }
            AdManager.requestRefresh()
            waitFor { !AdManager.loading.get() }
            // The wait runs until a "no fill" preload line appears, which follows once the
            // interstitial's units have failed.
            waitFor { adLog("INTER preload no fill").isNotEmpty() }
            assertEquals(listOf("INTER preload failed net=ADMOB", "INTER preload failed net=ADX"), adLog("INTER preload failed").map { it.substringBefore(" code") })
            assertFalse(AdManager.isLoading.get())
            // Once loading is done, there is no running load and no preloaded interstitial is
            // kept.
            assertTrue(AdManager.preloadedAds.isEmpty())
        }
    }

    companion object {
        /**
         * There is one native placement with a backup unit and one interstitial placement with cap
         * 3 and a 90-second cooldown. Force settings set the interstitial caps and a card after
         * every 2 sections, and app_open has two units.
         */
        val ADS = """{"results":{"home_between_sections":{"ads":[{"ad_type":"native","native_ad_unit_id":"ca-app-pub-1/n1","fallback_native_unit_id":"ca-app-pub-1/n2"}]},
                  "content_poster_click_interstitial":{"ads":[{"ad_type":"interstitial","interstitial_unit_id":"ca-app-pub-1/i1","fallback_interstitial_unit_id":"/1/i2","frequency_cap":3,"cooldown_seconds":90}]}},
                "force_settings":{"interstitial_cap_enabled":true,"interstitial_cap_seconds":120,"interstitial_cap_max":2,"home_feed_every":2},
                "global_units":{"app_open":["ca-app-pub-1/o1","ca-app-pub-1/o2"]}}"""
    }
}
