/*
 * Lists the user's reports, with chips to show all, open or closed ones. onCreate builds the
 * binding, wires the header, icon and retry listeners, and sets up a horizontal chip list above a
 * vertical report list. onResume calls loadReports every time the screen returns. loadReports
 * checks for a session and for a load already running, then launches ReportsLoadCoroutine on the
 * activity scope. reports holds the full unfiltered set, applyFilter derives the visible list from
 * it and filterMode, and showMessage swaps in the empty-state panel with an optional retry button.
 */
package com.garvenix.orgs.ui.account

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.account.MultiActionHandler
import app.account.MultiTypeAdapter
import app.account.ReportsActionListener
import app.account.reportsLoadCoroutine
import app.account.ReportsRefresher
import app.artwork.ViewUtils
import app.databinding.ConstraintBinding
import app.diagnostics.CallbackDispatcher
import app.jobs.BaseActivity
import app.library.SessionStore
import app.ui2.AnchoredOverlays
import app.ui2.Chip2
import app.ui2.ChipAdapter
import androidx.viewbinding.ViewBindings
import com.garvenix.orgs.R
import com.garvenix.orgs.data.model.UserReport
import com.garvenix.orgs.ui.common.FocusSafeRecyclerView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class ReportsActivity : BaseActivity() {
    lateinit var binding: ConstraintBinding
    /**
     * NONE (0) shows every report, while applyFilter treats 1 as open-only and 2 as closed-only.
     */
    var filterMode = NONE
    /**
     * loadReports sets this just before launching, and while it is true further loadReports calls
     * return without starting another load.
     */
    var loadInProgress = false
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    val reportAdapter = MultiTypeAdapter(CallbackDispatcher(11, this))
    val filterAdapter = ChipAdapter(MultiActionHandler(0, this))
    /**
     * Filtering never modifies this list, so changing the filter reuses it without a reload.
     */
    var reports: List<UserReport> = emptyList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val view = layoutInflater.inflate(2131558450, null, false)
        fun missingView(id: Int): Nothing = throw NullPointerException(
            "Missing required view with ID: " + view.resources.getResourceName(id))
        val leadingIcon = ViewBindings.findChildViewById<ImageView>(view, R.id.back_button_2) ?: missingView(R.id.back_button_2)
        val headerAction = ViewBindings.findChildViewById<TextView>(view, R.id.header_action) ?: missingView(R.id.header_action)
        val trailingIcon = ViewBindings.findChildViewById<ImageView>(view, R.id.trailing_icon) ?: missingView(R.id.trailing_icon)
        val retryButton = ViewBindings.findChildViewById<TextView>(view, R.id.retry_button_2) ?: missingView(R.id.retry_button_2)
        val filterList = ViewBindings.findChildViewById<FocusSafeRecyclerView>(view, R.id.genre_recycler) ?: missingView(R.id.genre_recycler)
        val emptyState = ViewBindings.findChildViewById<LinearLayout>(view, R.id.error_view) ?: missingView(R.id.error_view)
        val emptyText = ViewBindings.findChildViewById<TextView>(view, R.id.empty_text) ?: missingView(R.id.empty_text)
        val reportList = ViewBindings.findChildViewById<FocusSafeRecyclerView>(view, R.id.recycler) ?: missingView(R.id.recycler)
        // The title view is only checked for existence and is not passed to the binding, but a
        // layout without it still fails here.
        if (ViewBindings.findChildViewById<TextView>(view, R.id.title_view_6) == null) missingView(R.id.title_view_6)
        val root = view as LinearLayout
        binding = ConstraintBinding(root, leadingIcon, headerAction, trailingIcon, retryButton, filterList,
            emptyState, emptyText, reportList)
        setContentView(root)
        fallbackAction = ReportsRefresher(this, 0)

        binding.headerAction.setOnClickListener(ReportsActionListener(this, 0))
        ViewUtils.attachSwipeRefresh(this, ReportsRefresher(this, 1))
        binding.leadingIcon.setOnClickListener(ReportsActionListener(this, 1))
        binding.trailingIcon.setOnClickListener(ReportsActionListener(this, 2))

        (binding.filterList as FocusSafeRecyclerView).layoutManager = LinearLayoutManager(
            this,
            RecyclerView.HORIZONTAL, false)
        (binding.filterList as FocusSafeRecyclerView).adapter = filterAdapter
        // The three chips carry the keys "all", "open" and "closed", each with its localized
        // label.
        filterAdapter.updateChips(
            0,
            listOf(
                Chip2("all", getString(R.string.all)),
                Chip2("open", getString(R.string.report_status_open)),
                Chip2("closed", getString(R.string.report_status_closed))
            ))

        (binding.reportList as FocusSafeRecyclerView).layoutManager = LinearLayoutManager(this)
        (binding.reportList as FocusSafeRecyclerView).adapter = reportAdapter
        binding.retryButton.setOnClickListener(ReportsActionListener(this, 3))
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        // Because this runs on every resume, the list reloads whenever the user comes back to the
        // screen, and refresh=false hides the empty panel first.
        loadReports(refresh = false)
    }

    fun applyFilter() {
        // filterMode 1 keeps open reports, 2 keeps closed ones, anything else keeps all
        val filtered = when (filterMode) {
            // For reports [open, closed, open], filterMode 1 keeps two items, 2 keeps one, and any
            // other value keeps all three.
            1 -> reports.filter { !it.isClosed() }
            2 -> reports.filter { it.isClosed() }
            else -> reports
        }
        reportAdapter.setItems(filtered)
        // The empty message matches the active filter and never offers retry, because an empty
        // filter result is not a load failure.
        if (filtered.isEmpty()) {
            val empty = when (filterMode) {
                1 -> getString(R.string.reports_empty_open)
                2 -> getString(R.string.reports_empty_closed)
                else -> getString(R.string.reports_empty)
            }
            showMessage(empty, retry = false)
        } else {
            binding.emptyState.visibility = View.GONE
        }
    }

    fun loadReports(refresh: Boolean) {
        if (loadInProgress) return

        // When signed out, the stored reports and the visible list are cleared, a sign-in message
        // with retry is shown, and the spinner is stopped. loadInProgress stays false, so a later
        // call can still load.
        if (SessionStore.getUserId().isBlank() || SessionStore.getSessionKey().isBlank()) {
            reports = emptyList()
            reportAdapter.setItems(reports)
            showMessage(getString(R.string.report_sign_in_required), retry = true)
            findViewById<ViewGroup>(android.R.id.content)
                ?.findViewById<SwipeRefreshLayout>(R.id.swipeRefresh)?.isRefreshing = false
            return
        }

        // A non-refresh load hides the empty panel at once. A refresh keeps it until the list is
        // known to be empty, and then hides it too before setting the overlay on the report list.
        if (!refresh) binding.emptyState.visibility = View.GONE
        if (reportAdapter.itemCount == 0) {
            binding.emptyState.visibility = View.GONE
            AnchoredOverlays.setAnchorOverlay(6, binding.reportList as FocusSafeRecyclerView, show = false)
        }
        loadInProgress = true

        scope.launch { reportsLoadCoroutine(refresh) }
    }

    fun showMessage(text: String, retry: Boolean) {
        // The header action is hidden whenever a message is shown, and the retry argument alone
        // decides whether the retry button appears.
        binding.headerAction.visibility = View.GONE
        (binding.emptyText as TextView).text = text
        binding.retryButton.visibility =
            if (retry) View.VISIBLE else View.GONE
        binding.emptyState.visibility = View.VISIBLE
    }

    companion object {
        /**
         * Zero falls into applyFilter's else branch, which means all reports are shown.
         */
        const val NONE = 0
    }
}
