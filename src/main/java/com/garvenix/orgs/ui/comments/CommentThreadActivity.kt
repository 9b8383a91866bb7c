/*
 * The comments of one work (the intent's work_id and content_type, "poster" for a title), newest
 * first with their replies. With a comment_id the screen opens that comment's thread: the comment
 * and its replies only. The viewer writes a comment, or a reply after tapping "reply", edits or
 * deletes their own comments and likes or dislikes any of them; each change reloads the list.
 */
package com.garvenix.orgs.ui.comments

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import app.comments2.CommentComparator
import base.BaseActivity
import com.garvenix.orgs.R
import com.garvenix.orgs.data.model.Comment
import com.garvenix.orgs.data.remote.RemoteRepository
import kotlinx.coroutines.launch
import storage.Prefs

class CommentThreadActivity : BaseActivity() {

    var workId: String = ""
    var contentType: String = "poster"
    var threadId: String = ""
    var comments: List<Comment> = emptyList()

    /** The comment being answered, or being edited; at most one of them is set. */
    var replyTo: Comment? = null
    var editing: Comment? = null

    lateinit var list: LinearLayout
    lateinit var input: EditText
    lateinit var sendButton: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        workId = intent.getStringExtra("work_id").orEmpty()
        contentType = intent.getStringExtra("content_type").orEmpty().ifBlank { "poster" }
        threadId = intent.getStringExtra("comment_id").orEmpty()
        if (workId.isBlank()) { finish(); return }

        val root = LinearLayout(this)
        root.orientation = LinearLayout.VERTICAL
        list = LinearLayout(this)
        list.orientation = LinearLayout.VERTICAL
        val scroll = ScrollView(this)
        scroll.addView(list)
        root.addView(scroll, LinearLayout.LayoutParams(-1, 0, 1f))
        input = EditText(this)
        input.setHint(R.string.comment_hint)
        sendButton = Button(this)
        sendButton.setText(R.string.send)
        sendButton.setOnClickListener { send() }
        root.addView(input)
        root.addView(sendButton)
        setContentView(root)
        load()
    }

    fun load() {
        lifecycleScope.launch {
            val result = when (contentType) {
                "channel" -> RemoteRepository.channelComments(workId)
                "match" -> RemoteRepository.fetchMatchComments(workId)
                else -> RemoteRepository.getComments(workId)
            }
            val all = result.value
            if (all == null) {
                Toast.makeText(this@CommentThreadActivity, R.string.error, Toast.LENGTH_SHORT).show()
                return@launch
            }
            // A thread shows its comment, found among the top comments or their replies.
            comments = if (threadId.isBlank()) all.sortedWith(CommentComparator(0)) else {
                listOfNotNull(all.firstOrNull { it.id == threadId } ?: all.flatMap { it.replies }.firstOrNull { it.id == threadId })
            }
            render()
        }
    }

    fun render() {
        list.removeAllViews()
        for (comment in comments) {
            list.addView(row(comment, 0))
            for (reply in comment.replies) list.addView(row(reply, 1))
        }
    }

    private fun row(comment: Comment, depth: Int): View {
        val userId = Prefs.sp.getString("user_id", "") ?: ""
        val own = userId.isNotEmpty() && comment.user_id == userId
        val box = LinearLayout(this)
        box.orientation = LinearLayout.VERTICAL
        box.setPaddingRelative(depth * 48, 8, 0, 8)
        box.tag = comment.id
        val text = TextView(this)
        text.text = comment.user + ": " + comment.content
        box.addView(text)
        val actions = LinearLayout(this)
        fun action(label: String, onClick: () -> Unit) {
            val button = Button(this)
            button.text = label
            button.setOnClickListener { onClick() }
            actions.addView(button)
        }
        action("\u25B2 " + comment.likes) { vote(comment, if (comment.my_reaction == "like") "none" else "like") }
        action("\u25BC " + comment.dislikes) { vote(comment, if (comment.my_reaction == "dislike") "none" else "dislike") }
        // Replies answer the top comment, so a thread stays one level deep.
        if (depth == 0) action(getString(R.string.reply)) { startReply(comment) }
        if (own) {
            action(getString(R.string.edit)) { startEdit(comment) }
            action(getString(R.string.delete)) { delete(comment) }
        }
        box.addView(actions)
        return box
    }

    fun startReply(comment: Comment) {
        editing = null
        replyTo = comment
        input.setText("")
        input.requestFocus()
    }

    fun startEdit(comment: Comment) {
        replyTo = null
        editing = comment
        input.setText(comment.content)
    }

    /** An empty text is not sent; a failed send keeps the text in the box. */
    fun send() {
        val text = input.text.toString().trim()
        if (text.isEmpty()) return
        val parent = replyTo
        val edit = editing
        sendButton.isEnabled = false
        lifecycleScope.launch {
            val ok = if (edit != null) {
                RemoteRepository.editComment(edit.id, text, "[]").ok
            } else {
                RemoteRepository.addCommentReturning(workId, Prefs.sp.getString("user_name", "") ?: "", text, parent?.id, "", "") != null
            }
            sendButton.isEnabled = true
            if (!ok) {
                Toast.makeText(this@CommentThreadActivity, R.string.error, Toast.LENGTH_SHORT).show()
                return@launch
            }
            replyTo = null
            editing = null
            input.setText("")
            load()
        }
    }

    fun delete(comment: Comment) {
        lifecycleScope.launch {
            if (RemoteRepository.deleteComment(comment.id)) load()
            else Toast.makeText(this@CommentThreadActivity, R.string.error, Toast.LENGTH_SHORT).show()
        }
    }

    fun vote(comment: Comment, reaction: String) {
        lifecycleScope.launch {
            if (RemoteRepository.reactToComment(comment.id, reaction).ok) load()
            else Toast.makeText(this@CommentThreadActivity, R.string.error, Toast.LENGTH_SHORT).show()
        }
    }
}
