/*
 * Checks that bad input on the account pages is refused with a readable message and changes
 * nothing. The stored session and the server's account both stay as they were. Each test starts a
 * server signed in as kim, then builds one page straight from an intent through open(). open()
 * lets the caller add extras with a receiver lambda on the Intent. After submitting, tests wait
 * for the submit button to come back on, which marks the request's end, before reading messages.
 */
package com.garvenix.orgs.ui.account

import android.content.Intent
import android.view.View
import api.ApiServer
import app.library.SessionStore
import com.garvenix.orgs.GarveNixApp
import com.garvenix.orgs.R
import com.garvenix.orgs.ui.account.AccountTestServer.waitFor
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import testing.TestTls
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.ConscryptMode

/** Refusals on the account pages: they leave the stored session as it was and say why. */
@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
@Config(application = GarveNixApp::class)
class AccountRulesTest {

    private lateinit var server: ApiServer

    @Before
    fun setUp() {
        server = AccountTestServer.startSignedIn()
    }

    @After
    fun tearDown() = server.stop()

    /**
     * extras runs with the new Intent as its receiver, so callers write putExtra directly; the
     * default adds nothing.
     */
    private fun <T : android.app.Activity> open(type: Class<T>, extras: Intent.() -> Unit = {}): T =
        Robolectric.buildActivity(type, Intent(RuntimeEnvironment.getApplication(), type).apply(extras)).setup().get()

    @Test
    fun aRefusedSignInStoresNothing() {
        SessionStore.clearLocalSession()
        val login = open(AccountLoginActivity::class.java)
        login.loginInput.setText("kim")
        login.submitButton.performClick()
        // An empty password is refused before any request.
        assertTrue(login.submitButton.isEnabled)
        login.passwordInput.setText("wrong1")
        login.submitButton.performClick()
        // The button is off while the sign-in request runs.
        waitFor { login.submitButton.isEnabled }
        assertEquals(login.getString(R.string.auth_password_invalid), login.messageText.text.toString())
        // A refused sign-in keeps the login page open and leaves no session stored.
        assertFalse(login.isFinishing)
        assertFalse(SessionStore.isLoggedIn())
    }

    @Test
    fun aWrongPasswordKeepsTheAccount() {
        val page = open(AccountDeleteActivity::class.java)
        page.passwordInput.setText("nope")
        page.submitButton.performClick()
        waitFor { page.submitButton.isEnabled }
        assertEquals(page.getString(R.string.auth_password_invalid), page.messageText.text.toString())
        assertTrue(SessionStore.isLoggedIn())
        // Both the local session and the server account survive the wrong password.
        assertTrue(AccountTestServer.signIn("kim", "secret1"))
    }

    @Test
    fun anUnknownMemberOffersRetry() {
        // Online (else the load's failure reads the offline text), the API over https (ApiClient's fetchProfile asks only an https origin).
        val connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)!!
        // Gives the active network the INTERNET capability, so the page treats the device as
        // online.
        val caps = ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) }
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, caps)
        TestTls(server).use {
            // The server has no member named nobody, so the profile load fails.
            val page = open(PublicProfileActivity::class.java) { putExtra("identity", "nobody") }
            // The retry button becomes visible once the failure is shown; the status text then
            // reads profile_loading_failed, not the offline text.
            waitFor { page.binding.retryButton.visibility == View.VISIBLE }
            assertEquals(page.getString(R.string.profile_loading_failed), page.binding.statusText.text.toString())
        }
    }

    @Test
    fun signedOutReportsAskForSignIn() {
        SessionStore.clearLocalSession()
        val list = open(ReportsActivity::class.java)
        assertEquals(list.getString(R.string.report_sign_in_required), list.binding.emptyText.text.toString())
        // Signed out, the reports list shows the sign-in text, offers retry, and holds no items.
        assertEquals(View.VISIBLE, list.binding.retryButton.visibility)
        assertEquals(0, list.reportAdapter.itemCount)
    }
}
