/*
 * Runs the account screen and the pages its rows open against a local ApiServer. A new server is
 * started for each test and stopped after it. account() reaches the screen as a user would: it
 * builds MainActivity, waits for its startup, and clicks the drawer row. opened() then pops the
 * intent that a click recorded on the shadow and builds that page from it. Assertions check both
 * the text on screen and the server's state, often by signing in again with old or new details.
 */
package com.garvenix.orgs.ui.account

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.appcompat.app.AlertDialog
import api.ApiServer
import app.library.SessionStore
import com.garvenix.orgs.GarveNixApp
import com.garvenix.orgs.R
import com.garvenix.orgs.data.remote.RemoteRepository
import com.garvenix.orgs.ui.account.AccountTestServer.waitFor
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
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
import org.robolectric.shadows.ShadowToast
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.garvenix.orgs.ui.MainActivity
import android.os.Looper
import testing.TestTls

/** The account screen from the main screen's drawer and the pages its rows open, signed in as kim through the API stand-in. */
@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
@Config(application = GarveNixApp::class)
class AccountActivityTest {

    private lateinit var server: ApiServer

    @Before
    fun setUp() {
        server = AccountTestServer.startSignedIn()
    }

    @After
    fun tearDown() = server.stop()

    /** The account screen, opened from the main screen's drawer. */
    private fun account(): AccountActivity {
        val app = RuntimeEnvironment.getApplication()
        val main = Robolectric.buildActivity(MainActivity::class.java, Intent(app, MainActivity::class.java)).setup().get()
        // The drawer is not touched until MainActivity reports that its startup has continued.
        waitFor { main.startupContinued }
        // Index 1 is taken as the drawer's side panel, after the main content at 0. The row is
        // searched only among the panel's direct children and matched by its label. first throws
        // if no child carries that text.
        val panel = main.binding.drawerLayout.getChildAt(1) as ViewGroup
        (0 until panel.childCount).map { panel.getChildAt(it) }
            .first { it is TextView && it.text == main.getString(R.string.settings_my_account) }.performClick()
        return opened(main, AccountActivity::class.java)
    }

    /** Taps a row or button the user sees (shown, with room on the screen). */
    private fun tap(view: View) {
        // Idling first runs posted work and the layout pass, so height is real rather than 0
        // before the check.
        shadowOf(Looper.getMainLooper()).idle()
        // performClick would fire even on a hidden or collapsed view, so this makes the test fail
        // when the user could not reach the row.
        assertTrue(view.isShown && view.height > 0)
        view.performClick()
    }

    /** The page a row of the account screen opens, started with the intent the row built. */
    private fun <T : Activity> opened(from: Activity, type: Class<T>): T {
        // nextStartedActivity pops the last recorded start. If nothing was started it is null, and
        // the next line throws instead of giving an assertion message.
        val intent = shadowOf(from).nextStartedActivity
        assertEquals(type.name, intent.component!!.className)
        return Robolectric.buildActivity(type, intent).setup().get()
    }

    @Test
    fun theRatingsRowOpensMyRatingsWithTheRatedTitle() {
        // The rating is made through the repository as kim before the screen opens, so the ratings
        // page has exactly one title, "7", to list.
        runBlocking { RemoteRepository.rateLike("7", "like") }
        val screen = account()
        tap(screen.binding.ratingsRow)
        val ratings = opened(screen, com.garvenix.orgs.ui.library.MyRatingsActivity::class.java)
        waitFor { !ratings.isLoading }
        assertEquals(listOf("7"), ratings.adapter.sourceItems.map { it.id })
        // With a rated title the empty state ("No ratings yet") is hidden.
        assertFalse(ratings.binding.emptyState.isShown)
    }

    @Test
    fun signInOnTheLoginPageAndSignOut() {
        // Only the session stored on the device is cleared, so the account screen opens showing
        // the not_logged_in text.
        SessionStore.clearLocalSession()
        val screen = account()
        assertEquals(screen.getString(R.string.not_logged_in), screen.binding.usernameText.text.toString())
        tap(screen.binding.signInButton)
        val login = opened(screen, AccountLoginActivity::class.java)
        login.loginInput.setText("kim")
        login.passwordInput.setText("secret1")
        login.submitButton.performClick()
        waitFor { login.isFinishing }
        // The account screen, still alive under the login page, refreshes to show the handle with
        // a leading @.
        assertEquals("@kim", screen.binding.usernameText.text.toString())

        tap(screen.binding.signOutRow)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor { !SessionStore.isLoggedIn() }
        assertEquals(screen.getString(R.string.not_logged_in), screen.binding.usernameText.text.toString())
        // The API no longer sees a session on the app's requests.
        assertFalse(runBlocking { RemoteRepository.fetchPointsBalance() }.ok)
    }

    @Test
    fun profileShowsTheAccountAndSavesItsEdits() {
        val screen = account()
        tap(screen.binding.profileRow)
        val page = opened(screen, ProfileActivity::class.java)
        // The profile page opens with the current handle already filled in.
        assertEquals("kim", page.binding.usernameInput.text.toString())
        page.binding.nameInput.setText("Kim Lee")
        page.binding.usernameInput.setText("kimlee")
        page.binding.saveButton.performClick()
        // The save is asynchronous; the locally stored handle changing to kimlee marks its end.
        waitFor { SessionStore.getUserUsername() == "kimlee" }
        assertEquals("Kim Lee", page.binding.nameInput.text.toString())
        // Signing in with the new handle and the unchanged password shows that the rename reached
        // the server and left the password as it was.
        assertTrue(AccountTestServer.signIn("kimlee", "secret1"))
    }

    @Test
    fun aProfileSaveOnAnExpiredSessionSignsOut() {
        val screen = account()
        tap(screen.binding.profileRow)
        val page = opened(screen, ProfileActivity::class.java)
        // The API has ended the session meanwhile.
        runBlocking { RemoteRepository.logout(SessionStore.getUserId(), "") }
        page.binding.nameInput.setText("Kim Lee")
        page.binding.saveButton.performClick()
        // The save's refusal on the ended session clears the local session too.
        waitFor { !SessionStore.isLoggedIn() }
    }

    @Test
    fun aPickedAvatarIsUploaded() {
        val screen = account()
        tap(screen.binding.profileRow)
        val page = opened(screen, ProfileActivity::class.java)
        page.binding.changePhotoButton.performClick()
        // The photo button starts an activity for a result; the test answers that request itself
        // below.
        val picker = shadowOf(page).nextStartedActivityForResult
        // A 40×30 bitmap is encoded as PNG into memory to serve as the picked image.
        val png = ByteArrayOutputStream().also { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        val uri = Uri.parse("content://pictures/avatar.png")
        // Opening this content URI through the page's resolver now yields the PNG bytes, with a
        // new stream on each open.
        shadowOf(page.contentResolver).registerInputStreamSupplier(uri) { ByteArrayInputStream(png.toByteArray()) }
        // Delivers RESULT_OK with the URI to the page, as if the picker had returned it.
        shadowOf(page).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(uri))
        waitFor { SessionStore.getUserImage().isNotEmpty() }
        // The stored image URL ends in /avatar.webp, although a PNG was picked.
        assertTrue(SessionStore.getUserImage().endsWith("/avatar.webp"))
    }

    @Test
    fun theCodeRowsDialogRefusesAnEmptyCodeAndSendsAGoodOne() {
        val screen = account()
        tap(screen.binding.redeemCodeRow)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // The show listener, run from the looper, puts the code check on the positive button.
        shadowOf(Looper.getMainLooper()).idle()
        val input = dialog.findViewById<EditText>(R.id.input)!!
        // An empty input is refused: the dialog stays open and the box shows the sub_code_hint
        // text as its error.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertTrue(dialog.isShowing)
        assertEquals(screen.getString(R.string.sub_code_hint), input.error.toString())

        input.setText("K7Q2-9ZX")
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // A non-empty code closes the dialog and sends the request.
        assertFalse(dialog.isShowing)
        // The code goes out as the link request's nonce; the stand-in offers no Google link, and
        // the row opens again once the answer is shown.
        waitFor { ShadowToast.getTextOfLatestToast() != null && screen.binding.redeemCodeRow.isEnabled }
        assertEquals(screen.getString(R.string.auth_google_unavailable), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun deletingTheAccountEndsItAndSignsOut() {
        val screen = account()
        tap(screen.binding.deleteRow)
        val page = opened(screen, AccountDeleteActivity::class.java)
        page.passwordInput.setText("secret1")
        page.submitButton.performClick()
        waitFor { page.isFinishing }
        assertFalse(SessionStore.isLoggedIn())
        // Signing in again fails, so the account was removed on the server and not just signed out
        // locally.
        assertFalse(AccountTestServer.signIn("kim", "secret1"))
    }

    @Test
    fun thePasswordRowChangesThePassword() {
        val screen = account()
        tap(screen.binding.passwordRow)
        val page = opened(screen, AccountPassActivity::class.java)
        page.currentInput.setText("secret1")
        page.newInput.setText("better22")
        page.confirmInput.setText("better22")
        page.submitButton.performClick()
        waitFor { page.isFinishing }
        // The old password stops working and the new one works, so the change reached the server.
        assertFalse(AccountTestServer.signIn("kim", "secret1"))
        assertTrue(AccountTestServer.signIn("kim", "better22"))
    }

    @Test
    fun theSubscriptionRowShowsThePlansAndAnUnpaidStatus() {
        val screen = account()
        tap(screen.binding.subscriptionRow)
        val page = opened(screen, SubscriptionActivity::class.java)
        waitFor { !page.isLoading }
        assertEquals(page.getString(R.string.no_active_subscription), page.binding.planText.text.toString())
        // The plan names its price and its currency in words (the stand-in's plan costs 3 USD).
        assertEquals("Monthly · 3$ USD", (page.binding.plansList.getChildAt(0) as TextView).text.toString())
        assertEquals(page.getString(R.string.subscription_verify_payment), page.binding.verifyPaymentButton.text.toString())
        tap(page.binding.verifyPaymentButton)
        // The button is off while the payment check runs; it coming back on marks the answer. The
        // server has no payment for kim, so the status text stays the same.
        waitFor { page.binding.verifyPaymentButton.isEnabled }
        assertEquals(page.getString(R.string.no_active_subscription), page.binding.planText.text.toString())
    }

    @Test
    fun publicProfileOfAnotherMember() {
        // A comment's author name opens it from the screen it shows on.
        val screen = account()
        // start only records the intent; the page itself is built below, inside TestTls.
        PublicProfileActivity.start(screen, "sam")
        val intent = shadowOf(screen).nextStartedActivity
        // ProfileLoadCoroutine's fetch (ApiClient) asks only an https origin.
        TestTls(server).use {
            val page = Robolectric.buildActivity(PublicProfileActivity::class.java, intent).setup().get()
            waitFor { page.profile != null }
            assertEquals("sam @sam", page.binding.nameText.text.toString() + " " + page.binding.usernameText.text)
        }
    }
}
