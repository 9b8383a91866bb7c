package com.garvenix.orgs.ui.comments

import android.app.Application
import android.content.Intent
import android.os.Looper
import api.ApiServer
import com.garvenix.orgs.data.remote.RemoteRepository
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
        server = TestApi.start(mapOf("posters.json" to """[{"id":"7","type":"movie","title":"Harbor"}]"""), mapOf("user_name" to "Ana"))
    }

    @After
    fun tearDown() = server.stop()

    private fun open(commentId: String = ""): CommentThreadActivity {
        val intent = Intent(RuntimeEnvironment.getApplication(), CommentThreadActivity::class.java)
            .putExtra("work_id", "7").putExtra("content_type", "poster").putExtra("comment_id", commentId)
        return Robolectric.buildActivity(CommentThreadActivity::class.java, intent).setup().get()
    }

    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    private fun CommentThreadActivity.write(text: String) {
        input.setText(text)
        sendButton.performClick()
        waitFor { input.text.isEmpty() && sendButton.isEnabled }
    }

    @Test
    fun postAndReply() {
        val activity = open()
        activity.write("Fine film")
        waitFor { activity.comments.size == 1 }
        assertEquals("Fine film", activity.comments[0].content)

        activity.startReply(activity.comments[0])
        activity.write("Agreed")
        waitFor { activity.comments[0].replies.size == 1 }
        assertEquals("Agreed", activity.comments[0].replies[0].content)
        // Two rows: the comment and its reply.
        assertEquals(2, activity.list.childCount)
    }

    @Test
    fun editVoteAndDelete() {
        val activity = open()
        activity.write("Fine flim")
        waitFor { activity.comments.size == 1 }
        activity.startEdit(activity.comments[0])
        activity.write("Fine film")
        waitFor { activity.comments[0].content == "Fine film" }

        activity.vote(activity.comments[0], "like")
        waitFor { activity.comments[0].likes == 1 }
        assertEquals("like", activity.comments[0].my_reaction)

        activity.delete(activity.comments[0])
        waitFor { activity.comments.isEmpty() }
    }

    @Test
    fun aThreadShowsOnlyItsComment() {
        val (first, second) = runBlocking {
            RemoteRepository.addComment(null, "7", null, null, "First", null).value!! to
                RemoteRepository.addComment(null, "7", null, null, "Second", null).value!!
        }
        val activity = open(first.id)
        waitFor { activity.comments.isNotEmpty() }
        assertEquals(listOf("First"), activity.comments.map { it.content })
        assertTrue(activity.comments.none { it.id == second.id })
    }

    @Test
    fun emptyTextIsNotSentAndNoWorkCloses() {
        val activity = open()
        activity.write("   ".trim())
        assertTrue(activity.comments.isEmpty())
        val intent = Intent(RuntimeEnvironment.getApplication(), CommentThreadActivity::class.java)
        assertTrue(Robolectric.buildActivity(CommentThreadActivity::class.java, intent).setup().get().isFinishing)
    }
}
