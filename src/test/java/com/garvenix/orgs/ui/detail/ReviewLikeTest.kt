/*
 * Checks that two taps on a review's like, the second made while the first is still pending, send
 * only one reaction. It adds a review through RemoteRepository, opens the detail screen for post
 * 7, and opens the review sheet from the rating chip. It then switches to TLS, sets up the session
 * and clicks like twice. Finally it points the API back at the plain server and reads the review
 * back with one like.
 */
package com.garvenix.orgs.ui.detail

import android.content.Intent
import android.os.Looper
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import app.account.MultiTypeAdapter
import com.garvenix.orgs.GarveNixApp
import com.garvenix.orgs.R
import com.garvenix.orgs.data.model.Comment
import com.garvenix.orgs.data.remote.RemoteRepository
import com.garvenix.orgs.ui.account.AccountTestServer
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.ConscryptMode
import org.robolectric.shadows.ShadowDialog
import testing.TestTls

/** A review's like on the detail screen's review sheet (BadgeDetails kind 3, LambdaAction kind 1), signed in. */
@RunWith(RobolectricTestRunner::class)
@Config(application = GarveNixApp::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
class ReviewLikeTest {
    @Test
    fun aReviewsLikeIsSentOnceWhileItIsPending() {
        val server = AccountTestServer.startSignedIn()
        try {
            // The review is added before the activity opens, so the sheet's list waits for exactly
            // one row.
            runBlocking { RemoteRepository.addReview("7", 5, "", "Calm", "u2", "Ann") }
            val application = RuntimeEnvironment.getApplication()
            val intent = Intent(application, DetailActivity::class.java).putExtra("post_id", "7")
            val activity = Robolectric.buildActivity(DetailActivity::class.java, intent).setup().get()
            AccountTestServer.waitFor { activity.loadState.ready }
            activity.binding.ratingChip.performClick()
            val list = ShadowDialog.getLatestDialog().findViewById<RecyclerView>(R.id.subtitle_2)!!
            AccountTestServer.waitFor { list.adapter!!.itemCount == 1 }
            // Laying out the list makes row 0 bound so its like view can be found.
            list.measure(0, 0); list.layout(0, 0, 1000, 2000)
            val like = list.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.id_web_link)!!
            val id = (((list.adapter as MultiTypeAdapter).items as List<*>)[0] as Comment).id
            // The like goes out through CommentLikeRequest, which ApiClient sends only over https (as in CommentSheetTest).
            TestTls(server).use {
                // Both objects are given the application by hand because the session check below
                // needs it, and it must pass before a like can be sent.
                app.library.SessionStore::class.java.getDeclaredField("identityApplication").apply { isAccessible = true }.set(app.library.SessionStore, application)
                app.ads.SessionRegistry.app = application
                assertTrue(runBlocking { app.ads.SessionRegistry.ensureSession(null, true) })
                like.performClick()
                // The second click comes before the first request returns; the count must stay at
                // 1.
                like.performClick()
                AccountTestServer.waitFor { server.reactionsAsked(id) == 1 }
                // About one second of idling, in 50 steps of 20 ms, gives a late second request
                // time to arrive before the count is checked again.
                repeat(50) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
                assertEquals(1, server.reactionsAsked(id))
            }
            // Back over http, the stand-in lists the review with its like.
            application.getSharedPreferences("garvenix_prefs_v2", 0).edit().putString("saved_api_base_v2", server.baseUrl()).commit()
            com.garvenix.orgs.data.remote.ServerConfigManager.load(application)
            assertEquals(1, runBlocking { RemoteRepository.getReviews("7") }.value!!.single().likes)
        } finally {
            // Stopped in finally so a failed assertion does not leave the server running.
            server.stop()
        }
    }
}
