package app.comments2

import android.content.Intent
import android.os.Looper
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.garvenix.orgs.GarveNixApp
import com.garvenix.orgs.R
import com.garvenix.orgs.data.remote.RemoteRepository
import com.garvenix.orgs.ui.detail.DetailActivity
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

/** The comment sheet reads, posts, likes and answers a work's comments through the API stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(application = GarveNixApp::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
class CommentSheetTest {
    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    @Test
    fun theSheetListsPostsReactsAndReplies() {
        // The send button asks for a login first (ReplyClickListener), so kim is signed in.
        val server = com.garvenix.orgs.ui.account.AccountTestServer.startSignedIn()
        try {
            runBlocking { RemoteRepository.addComment("poster", "7", "First", null, "[]", "") }
            val intent = Intent(RuntimeEnvironment.getApplication(), DetailActivity::class.java).putExtra("post_id", "7")
            val activity = Robolectric.buildActivity(DetailActivity::class.java, intent).setup().get()
            showCommentsSheet(activity, "poster", "7")
            val sheet = ShadowDialog.getLatestDialog()
            val list = sheet.findViewById<RecyclerView>(R.id.comment_sheet_list)!!
            waitFor { (list.adapter?.itemCount ?: 0) == 1 }
            sheet.findViewById<EditText>(R.id.comment_sheet_input)!!.setText("Second")
            sheet.findViewById<android.view.View>(R.id.comment_sheet_send)!!.performClick()
            waitFor { list.adapter!!.itemCount == 2 }
            val adapter = list.adapter as CommentAdapter
            assertEquals("Second", adapter.items.map { it.comment.content }.first { it != "First" })

            fun rowButton(position: Int, id: Int): android.view.View {
                list.measure(0, 0); list.layout(0, 0, 1000, 2000)
                return list.findViewHolderForAdapterPosition(position)!!.itemView.findViewById<android.view.View>(id)!!
            }
            rowButton(0, R.id.comment_adapter_13).performClick()
            // The reply bar shows whom the reply answers, with its close control inside it.
            val replyBar = sheet.findViewById<android.view.View>(R.id.comment_sheet_reply_bar)!!
            assertTrue(replyBar.isShown)
            assertEquals(replyBar, sheet.findViewById<android.view.View>(R.id.comment_sheet_reply_close)!!.parent)
            sheet.findViewById<EditText>(R.id.comment_sheet_input)!!.setText("Re")
            sheet.findViewById<android.view.View>(R.id.comment_sheet_send)!!.performClick()
            waitFor { adapter.items.any { it.reply && it.comment.content == "Re" } }

            // A like on a row shows at once and holds after the server's answer (CommentLikeRequest,
            // which ApiClient sends only over https); once the vote is taken, the same tap takes it back.
            TestTls(server).use {
                // The process-wide stores keep an earlier test's Application; this one's signs the registry session.
                val application = RuntimeEnvironment.getApplication()
                app.library.SessionStore::class.java.getDeclaredField("identityApplication").apply { isAccessible = true }.set(app.library.SessionStore, application)
                app.ads.SessionRegistry.app = application
                // No registry session stands yet for kim over https: the first tap's own request makes it and counts.
                val voted = adapter.items[0].comment.id
                rowButton(0, R.id.id_web_link).performClick()
                assertEquals("like", adapter.items[0].comment.my_reaction)
                waitFor { adapter.items.first { it.comment.id == voted }.comment.likes == 1 }
                // The answer is applied (and the comment leaves the pending set) on the main thread:
                // the server counted the first tap.
                repeat(100) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
                assertEquals(1, adapter.items.first { it.comment.id == voted }.comment.likes)
                assertEquals(1, server.reactionsAsked(voted))
                rowButton(adapter.items.indexOfFirst { it.comment.id == voted }, R.id.id_web_link).performClick()
                waitFor { adapter.items.first { it.comment.id == voted }.comment.likes == 0 }
            }
        } finally {
            server.stop()
        }
    }

    @Test
    fun aHashtagQueryListsTitlesToPick() {
        val server = com.garvenix.orgs.ui.account.AccountTestServer.startSignedIn()
        try {
            val intent = Intent(RuntimeEnvironment.getApplication(), DetailActivity::class.java).putExtra("post_id", "7")
            showCommentsSheet(Robolectric.buildActivity(DetailActivity::class.java, intent).setup().get(), "poster", "7")
            val sheet = ShadowDialog.getLatestDialog()
            val input = sheet.findViewById<EditText>(R.id.comment_sheet_input)!!
            sheet.findViewById<android.view.View>(R.id.comment_sheet_hashtag)!!.performClick()
            input.text.insert(input.selectionStart, "Har")
            val rows = sheet.findViewById<android.widget.LinearLayout>(R.id.comment_sheet_suggestions_list)!!
            waitFor { rows.childCount == 1 }
            rows.getChildAt(0).performClick()
            assertEquals("#Harbor ", input.text.toString())
        } finally {
            server.stop()
        }
    }
}
