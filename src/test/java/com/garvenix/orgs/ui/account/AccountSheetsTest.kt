/*
 * Tests the settings sheet, the sign-in sheet and comment actions of a signed-in member against a
 * local ApiServer. A new server is started, signed in as kim, for each test. The sheets are
 * bottom-sheet dialogs found through ShadowDialog.getLatestDialog, which returns the dialog shown
 * most recently. Because of that, each helper reads it right after the action that shows a sheet.
 * The comment tests write through RemoteRepository, then check both the list on screen and the
 * counts on the author's public profile.
 */
package com.garvenix.orgs.ui.account

import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import api.ApiServer
import app.comments2.showCommentsSheet
import app.library.SessionStore
import com.garvenix.orgs.GarveNixApp
import com.garvenix.orgs.R
import com.garvenix.orgs.data.remote.RemoteRepository
import com.garvenix.orgs.ui.account.AccountTestServer.waitFor
import com.garvenix.orgs.ui.comments.CommentThreadActivity
import com.garvenix.orgs.ui.detail.DetailActivity
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import testing.TestTls
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.ConscryptMode
import org.robolectric.shadows.ShadowDialog

/** The settings sheet's account rows, the sign-in sheet and the comments of a signed-in member, on the API stand-in. */
@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
@Config(application = GarveNixApp::class)
class AccountSheetsTest {

    private lateinit var server: ApiServer

    @Before
    fun setUp() {
        server = AccountTestServer.startSignedIn()
    }

    @After
    fun tearDown() = server.stop()

    /** The settings sheet as the account screen's settings row opens it. */
    private fun settingsSheet(): Dialog {
        // Setup alone shows the sheet, so the activity reference is not kept.
        Robolectric.buildActivity(SettingsActivity::class.java, Intent(RuntimeEnvironment.getApplication(), SettingsActivity::class.java)).setup()
        return ShadowDialog.getLatestDialog()
    }

    /** Signed out, the sheet's login row opens the sign-in sheet. */
    private fun signInSheet(): Dialog {
        SessionStore.clearLocalSession()
        // Both the stored session and the key RemoteRepository sends are cleared, so the profile
        // row offers sign-in instead of the profile.
        RemoteRepository.setSessionKey("")
        settingsSheet().findViewById<View>(R.id.profile_row)!!.performClick()
        return ShadowDialog.getLatestDialog()
    }

    /**
     * The !! makes a test fail at once when the id is not in the dialog's view tree.
     */
    private fun Dialog.type(id: Int, text: String) = findViewById<EditText>(id)!!.setText(text)

    @Test
    fun registerANewAccountAtAUsersPace() {
        val sheet = signInSheet()
        sheet.findViewById<View>(R.id.register_tab)!!.performClick()
        // Register mode shows the name and username boxes under their labels.
        assertTrue(listOf(R.id.login_name_label, R.id.login_username_label).all { sheet.findViewById<TextView>(it)!!.run { isShown && text.isNotEmpty() } })
        sheet.type(R.id.login_name_input, "Oren V")
        sheet.type(R.id.login_username_input, "oren_v")
        // The handle is checked once typing pauses, signed out as the user is.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        val legal = sheet.findViewById<TextView>(R.id.login_legal_message)!!
        // The message first reads checking_username; the wait ends once the check's answer
        // replaces it.
        waitFor { legal.text.toString() != sheet.context.getString(R.string.checking_username) }
        assertEquals(sheet.context.getString(R.string.username_available), legal.text.toString())
        sheet.type(R.id.login_email_input, "oren@example.com")
        sheet.type(R.id.login_password_input, "secret9")
        sheet.findViewById<View>(R.id.login_submit_button)!!.performClick()
        val message = sheet.findViewById<TextView>(R.id.login_success_message)!!
        // The wait ends on either outcome. Asserting an empty message then shows any error text as
        // the failure.
        waitFor { SessionStore.isLoggedIn() || message.text.isNotEmpty() }
        assertEquals("", message.text.toString())
        assertEquals("oren_v", SessionStore.getUserUsername())
    }

    @Test
    fun aTakenHandleSentBeforeItsCheckAnswersIsRefusedAsTaken() {
        val sheet = signInSheet()
        sheet.findViewById<View>(R.id.register_tab)!!.performClick()
        sheet.type(R.id.login_name_input, "Kim B")
        // kim is already registered. The form is sent straight away, without idling, so the handle
        // check has not answered yet.
        sheet.type(R.id.login_username_input, "kim")
        sheet.type(R.id.login_email_input, "kimb@example.com")
        sheet.type(R.id.login_password_input, "secret9")
        sheet.findViewById<View>(R.id.login_submit_button)!!.performClick()
        val message = sheet.findViewById<TextView>(R.id.login_success_message)!!
        waitFor { message.text.isNotEmpty() }
        // The API's refusal says the handle is taken, with no support link under it.
        assertEquals(sheet.context.getString(R.string.auth_username_taken), message.text.toString())
        // The error carries no view tagged for a support link.
        assertEquals(null, sheet.window!!.decorView.findViewWithTag<View>("garvenix_telegram_error_support"))
        assertFalse(SessionStore.isLoggedIn())
    }

    @Test
    fun anUnknownAccountGetsTheWrongCredentialsMessage() {
        val sheet = signInSheet()
        sheet.type(R.id.login_email_input, "nobody@example.com")
        sheet.type(R.id.login_password_input, "secret9")
        // The keyboard's done action sends the form.
        sheet.findViewById<EditText>(R.id.login_password_input)!!.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_DONE)
        val message = sheet.findViewById<TextView>(R.id.login_success_message)!!
        waitFor { message.text.isNotEmpty() }
        assertEquals(sheet.context.getString(R.string.auth_password_invalid), message.text.toString())
        assertFalse(SessionStore.isLoggedIn())
    }

    /** A sheet closes with the screen it is open over (BottomSheetManager.show ties it there through DialogLifecycleObserver2). */
    @Test
    fun theSettingsSheetClosesWithItsScreen() {
        // The controller is kept so the test can drive the activity's lifecycle below.
        val screen = Robolectric.buildActivity(SettingsActivity::class.java, Intent(RuntimeEnvironment.getApplication(), SettingsActivity::class.java)).setup()
        val sheet = ShadowDialog.getLatestDialog()
        assertTrue(sheet.isShowing)
        // It opens expanded, Logout in view: its show listener finds Material's frame by number.
        assertEquals(BottomSheetBehavior.STATE_EXPANDED, (sheet as BottomSheetDialog).behavior.state)
        // Destroying the screen must dismiss its sheet.
        screen.pause().stop().destroy()
        assertFalse(sheet.isShowing)
    }

    @Test
    fun signOutFromTheSettingsSheet() {
        assertTrue(SessionStore.isLoggedIn())
        settingsSheet().findViewById<View>(R.id.logout_row)!!.performClick()
        val question = ShadowDialog.getLatestDialog() as AlertDialog
        // The confirmation's text is the string resource settings_reset_download_settings.
        assertEquals(question.context.getString(R.string.settings_reset_download_settings), question.findViewById<TextView>(android.R.id.message)!!.text.toString())
        question.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor { !SessionStore.isLoggedIn() }
    }

    @Test
    fun anOwnCommentIsEditedAndDeleted() {
        val intent = Intent(RuntimeEnvironment.getApplication(), CommentThreadActivity::class.java)
            .putExtra("work_id", "7").putExtra("content_type", "poster")
        val thread = Robolectric.buildActivity(CommentThreadActivity::class.java, intent).setup().get()
        thread.input.setText("Fine flim")
        thread.sendButton.performClick()
        // The wait also requires the send button back on, so the first send has finished before
        // editing.
        waitFor { thread.comments.size == 1 && thread.sendButton.isEnabled }
        fun button(label: Int): View {
            // The first row's second child holds its action buttons. single throws if no label or
            // more than one label matches.
            val actions = (thread.list.getChildAt(0) as android.view.ViewGroup).getChildAt(1) as android.view.ViewGroup
            return (0 until actions.childCount).map { actions.getChildAt(it) }.single { (it as TextView).text == thread.getString(label) }
        }
        button(R.string.edit).performClick()
        thread.input.setText("Fine film")
        thread.sendButton.performClick()
        // The edit replaces the content of the same comment, still at index 0.
        waitFor { thread.comments[0].content == "Fine film" }
        button(R.string.delete).performClick()
        waitFor { thread.comments.isEmpty() }
    }

    @Test
    fun aCommentsAuthorOpensTheirPublicProfile() {
        // Signing in as sam first makes him the author of the two comments and the review written
        // below.
        assertTrue(AccountTestServer.signIn("sam", "hunter22"))
        runBlocking {
            RemoteRepository.addComment("poster", "7", "From sam", null, "[]", "")
            RemoteRepository.addComment("poster", "7", "Again from sam", null, "[]", "")
            RemoteRepository.addReview("7", 4, "", "Calm", "", "sam")
        }
        // Switching back to kim means the profile is viewed by another member.
        assertTrue(AccountTestServer.signIn("kim", "secret1"))
        val detail = Robolectric.buildActivity(DetailActivity::class.java,
            Intent(RuntimeEnvironment.getApplication(), DetailActivity::class.java).putExtra("post_id", "7")).setup().get()
        showCommentsSheet(detail, "poster", "7")
        val list = ShadowDialog.getLatestDialog().findViewById<RecyclerView>(R.id.comment_sheet_list)!!
        // The list counts the two comments only; the review is not among its items.
        waitFor { (list.adapter?.itemCount ?: 0) == 2 }
        // The list must be measured and laid out by hand, or no view holders exist and
        // findViewHolderForAdapterPosition returns null.
        list.measure(0, 0); list.layout(0, 0, 1000, 2000)
        (list.findViewHolderForAdapterPosition(0) as app.comments2.CommentViewHolder).binding.nameView.performClick()
        val opened = shadowOf(detail).nextStartedActivity
        assertEquals(PublicProfileActivity::class.java.name, opened.component!!.className)
        // ProfileLoadCoroutine's fetch (ApiClient) asks only an https origin.
        TestTls(server).use {
            val page = Robolectric.buildActivity(PublicProfileActivity::class.java, opened).setup().get()
            waitFor { page.profile != null }
            assertEquals("sam @sam", page.binding.nameText.text.toString() + " " + page.binding.usernameText.text)
            // sam has no picture: the avatar's result (BadgeDetails kind 4) puts his initials in its place.
            waitFor { page.binding.avatarInitials.visibility == android.view.View.VISIBLE }
            assertEquals(android.view.View.GONE, page.binding.avatarImage.visibility)
            // The initials shown in place of the missing avatar are "SA".
            assertEquals("SA", page.binding.avatarInitials.text.toString())
            // His profile counts the review and the two comments he wrote.
            assertEquals("1 Ratings", page.binding.ratingsText.text.toString())
            assertEquals("2 Comments", page.binding.commentsText.text.toString())
        }
    }
}
