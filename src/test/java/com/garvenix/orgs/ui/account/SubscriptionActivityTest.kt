/*
 * Checks the subscription screen's code box under Robolectric with kim signed in against the test
 * API server. An empty code is refused on the screen before any request, while an unknown code
 * goes to the server and is refused there; both answers show up as toasts.
 */
package com.garvenix.orgs.ui.account

import android.content.Intent
import api.ApiServer
import com.garvenix.orgs.GarveNixApp
import com.garvenix.orgs.R
import com.garvenix.orgs.ui.account.AccountTestServer.waitFor
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.ConscryptMode
import org.robolectric.shadows.ShadowToast

/** The subscription page: the plans and the state the server holds (no payment is ever made here). */
@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
@Config(application = GarveNixApp::class)
class SubscriptionActivityTest {

    private lateinit var server: ApiServer

    @Before
    fun setUp() {
        server = AccountTestServer.startSignedIn()
    }

    @After
    fun tearDown() = server.stop()

    @Test
    fun theCodeBoxWantsACodeAndTheStandInRefusesAnUnknownOne() {
        val app = RuntimeEnvironment.getApplication()
        val page = Robolectric.buildActivity(SubscriptionActivity::class.java, Intent(app, SubscriptionActivity::class.java)).setup().get()
        // With the box empty the toast is asserted right away, so this check happens on the screen
        // with no network round trip.
        page.binding.submitButton.performClick()
        assertEquals(page.getString(R.string.sub_toast_code_required), ShadowToast.getTextOfLatestToast())
        page.binding.codeInput.setText("NOPE-1")
        page.binding.submitButton.performClick()
        // The submit button is off while the code is being checked, so it turning back on means
        // the server has answered.
        waitFor { page.binding.submitButton.isEnabled }
        assertEquals(page.getString(R.string.sub_toast_code_invalid), ShadowToast.getTextOfLatestToast())
    }
}
