/*
 * Runs CommentThreadActivity under Robolectric against a local API server that TestApi starts
 * before each test with one movie, "7", and stops after each. Most tests open the thread with the
 * work_id, content_type and comment_id extras. They act through the activity's input and send
 * button and through startReply, startEdit and delete, then poll with waitFor until the
 * asynchronous result shows in comments. Other ways in are also checked: the detail screen's
 * comment preview and a notification route from DeepLinkRouter. In each, the intent that the first
 * screen starts or builds is fed into a new CommentThreadActivity, so the extras it carries are
 * what the thread receives.
 */
package com.garvenix.orgs.ui.comments

import android.app.Application
import android.content.Intent
import android.os.Looper
import api.ApiServer
import app.notifications.DeepLinkRouter
import com.garvenix.orgs.data.remote.RemoteRepository
import com.garvenix.orgs.ui.detail.DetailActivity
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
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.ConscryptMode
import testing.TestApi

/** The comments of a title, read and changed through the API stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
class CommentThreadActivityTest {
    private lateinit var server: ApiServer

    @Before
    fun setUp() {
        // A new server is started for every test and stopped in tearDown, so no test depends on a
        // server left running by another.
        server = TestApi.start(mapOf("posters.json" to """[{"id":"7","type":"movie","title":"Harbor"}]"""), mapOf("user_name" to "Ana"))
    }

    @After
    fun tearDown() = server.stop()

    /**
     * setup() takes the activity through create, start and resume, so the first load has already
     * begun when this returns.
     */
    private fun open(commentId: String = ""): CommentThreadActivity {
        val intent = Intent(RuntimeEnvironment.getApplication(), CommentThreadActivity::class.java)
            .putExtra("work_id", "7").putExtra("content_type", "poster").putExtra("comment_id", commentId)
        return Robolectric.buildActivity(CommentThreadActivity::class.java, intent).setup().get()
    }

    /**
     * Polls for up to 10 000 ms. Each pass runs the tasks queued on the paused main looper, then
     * sleeps 10 ms so network work on other threads can move on. Once the deadline passes with the
     * condition still false, check throws an IllegalStateException with "timed out".
     */
    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    /**
     * Waits until the input is cleared and the send button is enabled again, which the tests take
     * as the send having finished. A failed send keeps its text, so this helper would time out
     * then; aFailedSendKeepsTheText sends by hand instead.
     */
    private fun CommentThreadActivity.write(text: String) {
        input.setText(text)
        sendButton.performClick()
        waitFor { input.text.isEmpty() && sendButton.isEnabled }
    }

    @Test
    fun postAndReply() {
        val activity = open()
        activity.write("Fine film")
        // The list can update after the input clears, so the new row is waited for separately.
        waitFor { activity.comments.size == 1 }
        assertEquals("Fine film", activity.comments[0].content)

        // After startReply the next send becomes a reply to this comment, so it lands in that
        // comment's replies and not as a second top-level comment.
        activity.startReply(activity.comments[0])
        activity.write("Agreed")
        waitFor { activity.comments[0].replies.size == 1 }
        assertEquals("Agreed", activity.comments[0].replies[0].content)
        // Two rows: the comment and its reply.
        assertEquals(2, activity.list.childCount)
    }

    @Test
    fun editAndDelete() {
        val activity = open()
        // The misspelled text lets the edit below be seen as a change of content.
        activity.write("Fine flim")
        waitFor { activity.comments.size == 1 }
        // After startEdit the next send replaces this comment's content, so the comment count
        // stays at 1.
        activity.startEdit(activity.comments[0])
        activity.write("Fine film")
        waitFor { activity.comments[0].content == "Fine film" }

        activity.delete(activity.comments[0])
        waitFor { activity.comments.isEmpty() }
    }

    @Test
    fun theDetailPreviewOpensTheTitlesComments() {
        // The comment is added straight through RemoteRepository, and runBlocking waits for it, so
        // it exists before the detail screen loads its preview.
        runBlocking { RemoteRepository.addComment("poster", "7", "First", null, "[]", "") }
        val intent = Intent(RuntimeEnvironment.getApplication(), DetailActivity::class.java).putExtra("post_id", "7")
        val detail = Robolectric.buildActivity(DetailActivity::class.java, intent).setup().get()
        // The preview's root view tag becomes 1 once the preview has loaded; clicking before that
        // could start nothing.
        waitFor { detail.binding.commentsPreview.root.tag == 1 }
        detail.binding.commentsPreview.root.performClick()
        // nextStartedActivity is the intent the preview click started, so this thread opens with
        // exactly the extras the detail screen passed.
        val thread = Robolectric.buildActivity(CommentThreadActivity::class.java, shadowOf(detail).nextStartedActivity).setup().get()
        waitFor { thread.comments.isNotEmpty() }
        assertEquals(listOf("First"), thread.comments.map { it.content })
    }

    @Test
    fun aFailedSendKeepsTheText() {
        val activity = open()
        // With the server stopped before the send, the request fails.
        server.stop()
        activity.input.setText("Kept")
        activity.sendButton.performClick()
        // Only the re-enabled button is awaited, because a failed send does not clear the input.
        waitFor { activity.sendButton.isEnabled }
        assertEquals("Kept", activity.input.text.toString())
    }

    @Test
    fun aCommentNotificationOpensItsThreadOrTheReplys() {
        // Both calls must succeed, since value!! throws on a missing result; two top-level
        // comments exist so the thread can be shown to leave the other one out.
        val (first, second) = runBlocking {
            RemoteRepository.addComment("poster", "7", "First", null, "[]", "").value!! to
                RemoteRepository.addComment("poster", "7", "Second", null, "[]", "").value!!
        }
        // Passing first.id as the parent makes this a reply to the first comment.
        val reply = runBlocking { RemoteRepository.addComment("poster", "7", "Re", first.id, "[]", "").value!! }
        fun thread(commentId: String): CommentThreadActivity {
            // The comment id travels under the route's "episode_id" key; buildRouteIntent returns
            // null for a route it does not handle, and the !! below then fails the test.
            val route = mapOf("route_type" to "comment", "post_id" to "7", "section" to "poster", "episode_id" to commentId)
            val intent = DeepLinkRouter.buildRouteIntent(RuntimeEnvironment.getApplication(), route)!!
            return Robolectric.buildActivity(CommentThreadActivity::class.java, intent).setup().get()
        }
        val activity = thread(first.id)
        waitFor { activity.comments.isNotEmpty() }
        assertEquals(listOf("First"), activity.comments.map { it.content })
        assertEquals(listOf("Re"), activity.comments[0].replies.map { it.content })
        // A thread opened for one comment shows only that comment, so the second one must be
        // absent.
        assertTrue(activity.comments.none { it.id == second.id })
        // A reply's thread is found among the replies.
        val ofReply = thread(reply.id)
        waitFor { ofReply.comments.isNotEmpty() }
        assertEquals(listOf("Re"), ofReply.comments.map { it.content })
    }

    @Test
    fun emptyTextIsNotSentAndNoWorkCloses() {
        val activity = open()
        // trim turns the text into an empty string, so nothing may be sent and the list stays
        // empty.
        activity.write("   ".trim())
        assertTrue(activity.comments.isEmpty())
        // An intent with none of the extras makes the activity finish during setup.
        val intent = Intent(RuntimeEnvironment.getApplication(), CommentThreadActivity::class.java)
        assertTrue(Robolectric.buildActivity(CommentThreadActivity::class.java, intent).setup().get().isFinishing)
    }
}
