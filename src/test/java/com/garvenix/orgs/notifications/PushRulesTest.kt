/*
 * Checks how pushes and notification taps are handled, using Robolectric and a TestApi server that
 * runs for each test. Every test first signs in as u1 through SessionStore. It then either hands
 * RemoteMessages to a newly built PushService and counts what the shadow NotificationManager has
 * posted, or opens NotificationOpenActivity with tap extras. The assertions cover three things:
 * which pushes post nothing, that a campaign key or a community notification id posts only once,
 * and what a tap saves in SessionStore as a pending route.
 */
package com.garvenix.orgs.notifications

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Intent
import android.os.Bundle
import api.ApiServer
import app.library.SessionStore
import com.garvenix.orgs.GarveNixApp
import com.google.firebase.messaging.RemoteMessage
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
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
import testing.TestApi

/** Which pushes are shown, and which taps are kept and routed. */
@RunWith(RobolectricTestRunner::class)
@Config(application = GarveNixApp::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
class PushRulesTest {
    private lateinit var server: ApiServer
    private val app get() = RuntimeEnvironment.getApplication()
    private val notifications get() = app.getSystemService(NotificationManager::class.java)!!

    @Before
    fun setUp() {
        server = TestApi.start()
        // Without this grant the shadow manager would record no notification, so every count below
        // would stay at 0 whatever the rules decide.
        shadowOf(app).grantPermissions("android.permission.POST_NOTIFICATIONS")
        // Clearing first drops switches and delivery markers left by earlier tests. u1 is the
        // account that recipient_id is compared with, so u2 below counts as someone else.
        SessionStore.sp.edit().clear().putString("user_id", "u1").commit()
    }

    @After
    fun tearDown() = server.stop()

    /**
     * Extras override the default title and message, since the right-hand map wins on equal keys.
     * The return value counts every notification posted so far in the test, not only this call's,
     * so the expected numbers below are running totals.
     */
    private fun push(vararg data: Pair<String, String>): Int {
        val bundle = Bundle()
        (mapOf("title" to "T", "message" to "M") + data).forEach { (k, v) -> bundle.putString(k, v) }
        Robolectric.buildService(PushService::class.java).create().get().onMessageReceived(RemoteMessage(bundle))
        return shadowOf(notifications).allNotifications.size
    }

    @Test
    fun otherRecipientsSwitchedOffCategoriesAndMutedChannelsShowNothing() {
        assertEquals(0, push("recipient_id" to "u2"))
        SessionStore.sp.edit().putBoolean("notify_movies", false).commit()
        assertEquals(0, push("sd_category" to "movies"))
        // Recreating the channel at IMPORTANCE_NONE mutes it. The next assertion expects a push
        // with this padded sound key to post on that channel and so show nothing.
        notifications.deleteNotificationChannel("kc_news_loud_v11")
        notifications.createNotificationChannel(NotificationChannel("kc_news_loud_v11", "News", NotificationManager.IMPORTANCE_NONE))
        assertEquals(0, push("sound_key" to " Breaking "))
        // First visible post: the recipient matches u1 and the series switch was never turned off,
        // so the total goes from 0 to 1.
        assertEquals(1, push("recipient_id" to "u1", "sd_category" to "series"))
    }

    @Test
    fun aCampaignAndACommunityNotificationAreEachShownOnce() {
        val campaign = "app_campaign_key" to "sdn_" + "c".repeat(32)
        assertEquals(1, push(campaign))
        // The same campaign key a second time leaves the total at 1.
        assertEquals(1, push(campaign))
        val comment = arrayOf("route_type" to "comment", "notification_id" to "n42", "post_id" to "7", "recipient_id" to "u1")
        assertEquals(2, push(*comment))
        // Repeating notification n42 leaves the total at 2. The last delivered id is kept per
        // account, under a key ending in the user id.
        assertEquals(2, push(*comment))
        assertEquals("n42", SessionStore.sp.getString("community_delivered_u1", null))
    }

    @Test
    fun aTapForAnotherAccountOpensNothingAndOneForThisAccountIsKeptPending() {
        fun tap(recipient: String) = Robolectric.buildActivity(NotificationOpenActivity::class.java,
            Intent(app, NotificationOpenActivity::class.java).putExtra("route_type", "movie").putExtra("post_id", "7")
                .putExtra("recipient_id", recipient)).setup().get()
        // setup() takes the screen through create, start and resume with the tap extras, as a real
        // tap would.
        val other = tap("u2")
        assertTrue(other.isFinishing)
        assertNull(shadowOf(other).nextStartedActivity)
        assertNull(SessionStore.sp.getString("sd_pending_notification_route_v1", null))

        tap("u1")
        // Only the tap for u1 saves a job: its data holds the tapped post id and a 32-character
        // delivery value.
        val job = JSONObject(SessionStore.sp.getString("sd_pending_notification_route_v1", null)!!)
        assertEquals("7", job.getJSONObject("data").getString("post_id"))
        assertEquals(32, job.getJSONObject("data").getString("sd_pending_notification_delivery_v1").length)
    }
}
