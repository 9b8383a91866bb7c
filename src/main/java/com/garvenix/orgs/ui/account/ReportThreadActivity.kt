/*
 * Shows one report's message thread and its status. onCreate inflates the layout, checks that
 * every required view exists, reads the report id from the intent, wires the list and buttons,
 * then calls loadThread once. loadThread launches ReportThreadLoader on the activity scope only
 * when a session exists and no request has started yet. bindReport fills the header and status
 * views from a UserReport, toggles the reply bar, and swaps the thread into messageAdapter through
 * a computed diff. onDestroy cancels the scope, so loader work started from it stops with the
 * activity.
 */
package com.garvenix.orgs.ui.account

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.account.ReportClickListener
import app.account.ReportMessageAdapter
import app.account.loadReportThread
import app.account.ReportThreadRefresher
import app.artwork.ViewUtils
import app.databinding.ReportViewBinding
import app.jobs.BaseActivity
import app.library.SessionStore
import app.ui2.AnchoredOverlays
import app.ui2.ItemDiffCallback
import app.ui2.clearPendingAction
import androidx.viewbinding.ViewBindings
import com.garvenix.orgs.R
import com.garvenix.orgs.data.model.UserReport
import com.garvenix.orgs.ui.common.FocusSafeRecyclerView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class ReportThreadActivity : BaseActivity() {
    /**
     * SupervisorJob keeps one failed child from cancelling the whole scope, and Main.immediate
     * runs launched code at once when the caller is already on the main thread.
     */
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    lateinit var binding: ReportViewBinding
    val messageAdapter: ReportMessageAdapter = ReportMessageAdapter(0)
    /**
     * This stays NO_ID unless the intent carries a positive integer id.
     */
    var reportId: Int = NO_ID
    var paused = false
    /**
     * loadThread sets this just before launching the loader, and while it is true every later
     * loadThread call returns early.
     */
    var requestStarted = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val view = layoutInflater.inflate(2131558449, null, false)
        // The thrown message names the missing resource, so a layout that lacks any required view
        // fails at creation rather than on first use.
        fun missingView(id: Int): Nothing = throw NullPointerException(
            "Missing required view with ID: " + view.resources.getResourceName(id))
        val backButton = ViewBindings.findChildViewById<ImageView>(view, R.id.back_button_2) ?: missingView(R.id.back_button_2)
        val sendButton = ViewBindings.findChildViewById<ImageView>(view, R.id.submit_button) ?: missingView(R.id.submit_button)
        val closedNotice = ViewBindings.findChildViewById<TextView>(view, R.id.closed_notice) ?: missingView(R.id.closed_notice)
        val messageInput = ViewBindings.findChildViewById<EditText>(view, R.id.message_input) ?: missingView(R.id.message_input)
        val messageList = ViewBindings.findChildViewById<FocusSafeRecyclerView>(view, R.id.recycler) ?: missingView(R.id.recycler)
        val replyBar = ViewBindings.findChildViewById<LinearLayout>(view, R.id.reply_bar) ?: missingView(R.id.reply_bar)
        val createdText = ViewBindings.findChildViewById<TextView>(view, R.id.created_text) ?: missingView(R.id.created_text)
        val statusText = ViewBindings.findChildViewById<TextView>(view, R.id.episode_bio) ?: missingView(R.id.episode_bio)
        val workTitle = ViewBindings.findChildViewById<TextView>(view, R.id.title_view_6) ?: missingView(R.id.title_view_6)
        // The inflated root must be a LinearLayout, or this cast throws ClassCastException.
        val root = view as LinearLayout
        binding = ReportViewBinding(root, backButton, sendButton, closedNotice, messageInput, messageList,
            replyBar, createdText, statusText, workTitle)
        setContentView(root)
        fallbackAction = ReportThreadRefresher(this, 0)
        ViewUtils.attachSwipeRefresh(this, ReportThreadRefresher(this, 1))

        // A missing, non-numeric, zero or negative "report_id" finishes the activity before any
        // listener or load is set up. For example, "42" gives 42, while "abc" gives NO_ID.
        reportId = intent.getStringExtra("report_id")
            ?.toIntOrNull()
            ?: NO_ID
        if (reportId <= NO_ID) {
            finish(); return
        }

        binding.backButton.setOnClickListener(ReportClickListener(this, 0))
        (binding.messageList as FocusSafeRecyclerView).layoutManager =
            LinearLayoutManager(this).apply { stackFromEnd = true }
        (binding.messageList as FocusSafeRecyclerView).adapter = messageAdapter
        binding.sendButton.setOnClickListener(ReportClickListener(this, 1))
        loadThread()
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    fun loadThread() {
        // This runs before the requestStarted check, so it happens on every call, including
        // ignored ones.
        clearPendingAction(binding.root)
        if (requestStarted) return

        // Without both a user id and a session key, the method only stops the swipe-refresh
        // spinner and leaves requestStarted false, so a later call can still load.
        if (SessionStore.getUserId().isBlank() || SessionStore.getSessionKey().isBlank()) {
            findViewById<ViewGroup>(android.R.id.content)
                ?.findViewById<SwipeRefreshLayout>(R.id.swipeRefresh)?.isRefreshing = false
            return
        }
        requestStarted = true

        // The overlay is only touched when there are no messages yet, so an existing thread stays
        // visible during a reload.
        if (messageAdapter.items.size == 0) {
            AnchoredOverlays.setAnchorOverlay(6, binding.messageList as FocusSafeRecyclerView, show = false)
        }

        scope.launch { loadReportThread() }
    }

    /** Shows the thread's newest message: the list scrolls to its last entry. */
    fun renderThread() {
        val count = messageAdapter.itemCount
        if (count > 0) binding.messageList.scrollToPosition(count - 1)
    }

    fun bindReport(report: UserReport) {
        // A blank work title falls back to the report_work_unknown string.
        val workLabel = report.work.takeIf { !it.isBlank() }
            ?: getString(R.string.report_work_unknown)
        binding.workTitle.text = workLabel
        binding.createdText.text = report.created
        binding.statusText.text = report.status_label

        // A closed report gets seed_cta_text status colour, a visible closed notice and a hidden
        // reply bar. An open report gets seed_warning colour, no notice and a visible reply bar.
        binding.statusText.setTextColor(
            ContextCompat.getColor(this,
            if (report.isClosed()) R.color.seed_cta_text else R.color.seed_warning))
        binding.closedNotice.visibility = if (report.isClosed()) View.VISIBLE else View.GONE
        binding.replyBar.visibility = if (report.isClosed()) View.GONE else View.VISIBLE

        val thread = report.thread
        val adapter = messageAdapter
        // The items are snapshotted before and after being replaced in place, so the adapter
        // already holds the new list when DiffUtil's notifications arrive. Passing false turns off
        // move detection, so a reordered message is reported as a removal plus an insertion.
        val old = adapter.items.toList()
        adapter.items.clear()
        adapter.items.addAll(thread)
        val new = adapter.items.toList()
        DiffUtil.calculateDiff(ItemDiffCallback(old, new, 0), false).dispatchUpdatesTo(adapter)
    }

    companion object {
        /**
         * onCreate also uses zero as the lower bound and rejects any id at or below it.
         */
        const val NO_ID = 0
    }
}
