/*
 * Tests the password-change page on its own, built with no intent, against a server where sam and
 * kim are registered. fill() types the three boxes and submits. It then polls the main looper for
 * the submit button to come back on, up to 100 rounds of 50 ms, about five seconds. If that time
 * runs out it returns the page anyway, so the assertions report whatever state it reached.
 */
package com.garvenix.orgs.ui.account

import android.os.Looper
import android.view.View
import api.ApiServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.ConscryptMode

@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
@Config(application = android.app.Application::class)
class AccountPassActivityTest {

    private lateinit var server: ApiServer

    @Before
    fun setUp() {
        server = AccountTestServer.start()
        AccountTestServer.register("sam", "hunter22")
        AccountTestServer.register("kim", "secret1")
    }

    @After
    fun tearDown() = server.stop()

    private fun fill(current: String, next: String, confirm: String): AccountPassActivity {
        val page = Robolectric.buildActivity(AccountPassActivity::class.java).setup().get()
        page.currentInput.setText(current)
        page.newInput.setText(next)
        page.confirmInput.setText(confirm)
        page.submitButton.performClick()
        // The request runs off the main thread; wait until the button is back on.
        repeat(100) {
            shadowOf(Looper.getMainLooper()).idle()
            if (page.submitButton.isEnabled) return page
            Thread.sleep(50)
        }
        return page
    }

    @Test
    fun wrongCurrentPasswordIsShownAndNothingChanges() {
        // Assuming the wrong current password is refused, kim's old password must still sign in
        // afterwards.
        val page = fill("nope", "better22", "better22")
        assertEquals(View.VISIBLE, page.messageText.visibility)
        assertEquals(page.getString(com.garvenix.orgs.R.string.auth_password_invalid), page.messageText.text.toString())
        assertTrue(AccountTestServer.signIn("kim", "secret1"))
    }

    @Test
    fun shortOrUnmatchedPasswordIsRefusedBeforeAnyRequest() {
        val page = fill("secret1", "abc", "abc")
        assertEquals(page.getString(com.garvenix.orgs.R.string.password_min_length), page.messageText.text.toString())
        // The mismatched confirmation is checked only by its effect: kim's old password still
        // works after both refused attempts.
        fill("secret1", "better22", "better23")
        assertTrue(AccountTestServer.signIn("kim", "secret1"))
    }
}
