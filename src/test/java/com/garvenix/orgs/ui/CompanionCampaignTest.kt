package com.garvenix.orgs.ui

import android.content.Intent
import android.os.Looper
import app.ads.SessionTracker
import app.library.SessionStore
import app.voice.ArtDialog
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.ConscryptMode
import org.robolectric.shadows.ShadowDialog
import testing.TestApi
import testing.TestKeyStore
import testing.TestTls

/** The main screen's companion campaigns (MainActivity's RenderRetryLoop and PromoManager) on the API stand-in. */
@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
class CompanionCampaignTest {
    private val id = "0123456789abcdef".repeat(2)
    private val config = """{"schema": 1, "campaigns": [{"id": "$id", "enabled": true, "revision": 1, "epoch": 1, "document": {
        "schema": 1, "name": "Welcome", "title": "New tonight", "body": "Two new films are in.", "typing": false, "motion": false,
        "speed": 30, "trigger": "browse", "screen": "home", "delay": 0, "limit": 1, "window": "campaign", "stopAfterAction": false,
        "scheduled": false, "buttons": [{"kind": "internal", "label": "Movies", "route": "movies", "style": "primary"}]}}]}"""

    /** Runs the main looper, its clock going on, until [condition] holds (10 s at most). */
    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(10)
        }
    }

    @Test
    fun aCampaignTheServerServesIsClaimedAndShownOnTheMainScreen() {
        SessionStore.sp.edit().clear().commit()
        SessionStore.sessionKey = null
        val server = TestApi.start(mapOf("companion_config.json" to config))
        TestKeyStore.install()
        val tls = TestTls(server)
        try {
            server.trustInstallKey(SessionStore.getOrCreateInstallIdentity()!!.publicKey)
            // A fresh process: no screen of an earlier test counts as started (SessionTracker is process-wide).
            SessionTracker.startedActivities.clear()
            SessionTracker.foreground = false
            SessionTracker.checkScheduled = false
            // The launcher's splash opens the main screen; the start's foreground ticks make the
            // registry device session that the campaign actions are signed under (the loop waits for one).
            val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(RuntimeEnvironment.getApplication(), SplashActivity::class.java)
            val splash = Robolectric.buildActivity(SplashActivity::class.java, launch).setup().get()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))
            val main = Robolectric.buildActivity(MainActivity::class.java, shadowOf(splash).nextStartedActivity).setup().get()
            waitFor { ShadowDialog.getLatestDialog() is ArtDialog }
            val dialog = ShadowDialog.getLatestDialog() as ArtDialog
            assertTrue(dialog.isShowing)
            assertEquals("New tonight", dialog.data.title)
            assertEquals(dialog, main.promoManager.dialog)
            // The claim, then the delivery reported as seen.
            waitFor { server.campaignActions().size == 2 }
            assertEquals("claim:$id", server.campaignActions()[0])
            assertTrue(server.campaignActions()[1], server.campaignActions()[1].startsWith("visible:"))
            // A sign-in makes another owner: the loop closes the campaign shown to the guest.
            SessionStore.sp.edit().putString("user_id", "u1").commit()
            waitFor { !dialog.isShowing && main.promoManager.dialog == null }
        } finally {
            // The account store is process-wide: the next test starts signed out.
            SessionStore.sp.edit().clear().commit()
            tls.close()
            server.stop()
        }
    }
}
