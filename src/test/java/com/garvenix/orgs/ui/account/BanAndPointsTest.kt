/*
 * Drives the ban, points and main screens under Robolectric against the test API server that
 * AccountTestServer.startSignedIn starts, with kim's session current. Each test builds an
 * activity, taps its views, lets waitFor run the main looper until the network result has reached
 * the screen, then checks the views and, through RemoteRepository, what the server now holds. The
 * points fixture gives kim a balance of 80 and prices a download at 50 points for 60 minutes, so
 * one spend leaves 30. setUp has to run before any activity is built, and tearDown stops the
 * server after each test.
 */
package com.garvenix.orgs.ui.account

import android.content.Intent
import android.widget.EditText
import android.widget.TextView
import api.ApiServer
import app.library.SessionStore
import com.garvenix.orgs.GarveNixApp
import com.garvenix.orgs.R
import com.garvenix.orgs.data.remote.RemoteRepository
import com.garvenix.orgs.ui.account.AccountTestServer.waitFor
import com.garvenix.orgs.ui.guard.BanActivity
import com.garvenix.orgs.ui.points.PointsActivity
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.ConscryptMode
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import android.view.View
import com.garvenix.orgs.ui.MainActivity

/** The ban screen's appeal and the points screen, as kim (banned for spam, 80 points). */
@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
@Config(application = GarveNixApp::class)
class BanAndPointsTest {

    /**
     * Set in setUp and stopped in tearDown; lateinit because JUnit builds the class before setUp
     * runs.
     */
    private lateinit var server: ApiServer

    @Before
    fun setUp() {
        // Points SessionStore at this test's preferences, starts the server and registers sam,
        // then kim, so kim is the signed-in account when each test begins.
        server = AccountTestServer.startSignedIn()
    }

    @After
    fun tearDown() = server.stop()

    @Test
    fun appealFromTheBanScreen() {
        val app = RuntimeEnvironment.getApplication()
        val page = Robolectric.buildActivity(BanActivity::class.java, Intent(app, BanActivity::class.java)).setup().get()
        page.findViewById<EditText>(R.id.ban_appeal_input).setText("It was not me")
        // The tap goes to the ban_appeal_status view, which sends the typed appeal text.
        page.findViewById<TextView>(R.id.ban_appeal_status).performClick()
        // The reply message is only filled once the request has come back, so this waits for the
        // send to finish.
        waitFor { page.findViewById<TextView>(R.id.ban_reply_message).text.isNotEmpty() }
        // The server holds the appeal as pending; the !! fails the test if no status comes back at
        // all.
        assertEquals("pending", runBlocking { RemoteRepository.fetchAppealStatus() }!!.status)
    }

    @Test
    fun balanceAnUnfilledAdAndASpend() {
        val app = RuntimeEnvironment.getApplication()
        val page = Robolectric.buildActivity(PointsActivity::class.java, Intent(app, PointsActivity::class.java)).setup().get()
        // 80 is kim's entry under balances in points.json.
        waitFor { page.binding.points.text.toString() == "80" }
        // The ads stand-in never fills: the ad ends unwatched and no reward comes of the tap.
        page.binding.watchAd.performClick()
        waitFor { page.binding.status.text.toString() == page.getString(R.string.ad_error_not_completed) }
        // A failed ad must not change the server's balance either.
        assertEquals(80, runBlocking { RemoteRepository.fetchPointsBalance() }.balance)
        // The 60 comes from minutes.download in points.json.
        assertEquals("Downloads for 60 minutes", page.binding.downloadStatus.text.toString())
        page.binding.buyDownload.performClick()
        // The spend costs.download is 50, so 80 - 50 = 30.
        waitFor { page.binding.points.text.toString() == "30" }
        // The spend's wallet: the spent total and the unlock's end (an hour from now), which the download gate reads.
        assertEquals(page.getString(R.string.wallet_spent) + ": 50", page.binding.walletSpent.text.toString())
        // The status text is passed as the failure message so a mismatch shows what was actually
        // written; the time is matched as HH:MM.
        assertTrue(page.binding.status.text.toString(), page.binding.status.text.matches(Regex("Downloads unlocked until \\d\\d:\\d\\d")))
        assertTrue(SessionStore.isDownloadPointsActive())
        assertTrue(page.binding.downloadStatus.text.matches(Regex("Downloads unlocked until \\d\\d:\\d\\d")))
        assertEquals("Active", page.binding.buyDownload.text.toString())
        // The server's balance agrees with the screen after the spend.
        assertEquals(30, runBlocking { RemoteRepository.fetchPointsBalance() }.balance)
    }

    /** The main screen fetches kim's balance for the drawer header, which shows the new one after a spend; signed out, the points screen shows none. */
    @Test
    fun theDrawerHeaderShowsTheFetchedBalanceAndTheBalanceAfterASpend() {
        val app = RuntimeEnvironment.getApplication()
        val controller = Robolectric.buildActivity(MainActivity::class.java, Intent(app, MainActivity::class.java)).setup()
        val main = controller.get()
        // The drawer header's secondText shows the balance the main screen fetched on start.
        waitFor { main.binding.secondText.text.toString() == "80" }
        main.binding.secondText.performClick()
        // The header tap started PointsActivity; its intent is taken from the main activity's
        // started activities.
        val page = Robolectric.buildActivity(PointsActivity::class.java, shadowOf(main).nextStartedActivity).setup()
        waitFor { page.get().binding.points.text.toString() == "80" }
        page.get().binding.buyDownload.performClick()
        waitFor { page.get().binding.points.text.toString() == "30" }
        // Closing the points page and pausing then resuming the main screen makes it show the
        // balance after the spend.
        page.pause().stop().destroy()
        controller.pause().resume()
        assertEquals("30", main.binding.secondText.text.toString())

        val account = Robolectric.buildActivity(AccountActivity::class.java, Intent(app, AccountActivity::class.java)).setup().get()
        account.binding.signOutRow.performClick()
        (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        // Sign-out completes off the main thread, so the test waits until SessionStore no longer
        // has a login.
        waitFor { !SessionStore.isLoggedIn() }
        val signedOut = Robolectric.buildActivity(PointsActivity::class.java, Intent(app, PointsActivity::class.java)).setup().get()
        // With no session the balance shows a dash, not a number.
        assertEquals("—", signedOut.binding.points.text.toString())
    }

    @Test
    fun earningAsksAnUnverifiedAccountToVerifyFirst() {
        // sam's email is not verified (earning.json): the eligibility check (PointsLoader) opens the verify sheet.
        AccountTestServer.signIn("sam", "hunter22")
        val app = RuntimeEnvironment.getApplication()
        val main = Robolectric.buildActivity(MainActivity::class.java, Intent(app, MainActivity::class.java)).setup().get()
        main.binding.secondText.performClick()
        val page = Robolectric.buildActivity(PointsActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        // sam has no balances entry in points.json, so the screen shows 0.
        waitFor { page.binding.points.text.toString() == "0" }
        page.binding.watchAd.performClick()
        // The safe calls keep the condition false until a dialog exists and holds the code card.
        waitFor { ShadowDialog.getLatestDialog()?.findViewById<View>(R.id.auth_code_card)?.isShown == true }
    }
}
