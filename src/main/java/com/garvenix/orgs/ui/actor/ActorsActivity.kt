/*
 * Lists cast members page by page in a vertical list and opens an actor's screen when one is
 * tapped. onCreate wires up the binding, the back, retry and refresh actions and a scroll
 * listener, then asks for the first page. loadPage is the single entry point for both a fresh
 * start and the next page. Together, loading, page and endReached keep only one request running at
 * a time and stop paging after the last page. A reset replaces the adapter's contents, while a
 * continuation adds to them.
 */
package com.garvenix.orgs.ui.actor

import app.account.MultiTypeAdapter
import android.os.Bundle
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewbinding.ViewBindings
import app.jobs.BaseActivity
import com.garvenix.orgs.R
import app.ui.handlers.loadActorsPage
import com.garvenix.orgs.ui.common.FocusSafeRecyclerView
import app.jobs.ActivityLauncher.openActor
import app.databinding.ActorsActivityBinding
import kotlinx.coroutines.launch
import app.artwork.ViewUtils
import app.artwork.ViewUtils.attachSwipeRefresh
import app.ui2.AnchoredOverlays
import app.ui2.clearPendingAction
import app.diagnostics.CallbackDispatcher

class ActorsActivity : BaseActivity() {

    lateinit var binding: ActorsActivityBinding

    /**
     * Tapping an actor opens it through CallbackDispatcher kind 13, which calls openActor with this activity.
     */
    val actorsAdapter = MultiTypeAdapter(CallbackDispatcher(13, this), 0.toByte())
    /**
     * Index of the next page to request. It is set to one past the page just received.
     */
    var page = 0
    /**
     * Set while a request is running, so repeated scroll callbacks cannot start a second one.
     */
    var loading = false
    var hasMore = false
    /**
     * Becomes true once page reaches the total page count. Only a reset ignores it.
     */
    var endReached = false
    var pageCount = 0

    companion object {
        const val START_PAGE = 0
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val root = layoutInflater.inflate(2131558430, null, false)
        // A required child that is absent aborts with its resource name
        fun missing(id: Int): Nothing =
            throw NullPointerException("Missing required view with ID: " + root.resources.getResourceName(id))
        val backButton = ViewBindings.findChildViewById<ImageView>(root, 2131362067) ?: missing(2131362067)
        val retryButton = ViewBindings.findChildViewById<TextView>(root, 2131362123) ?: missing(2131362123)
        val recycler = ViewBindings.findChildViewById<FocusSafeRecyclerView>(root, 2131362704) ?: missing(2131362704)
        val footerLoader = ViewBindings.findChildViewById<ProgressBar>(root, 2131362722) ?: missing(2131362722)
        val pageLoader = ViewBindings.findChildViewById<ProgressBar>(root, 2131362723) ?: missing(2131362723)
        val footer = ViewBindings.findChildViewById<LinearLayout>(root, 2131363277) ?: missing(2131363277)
        val titleView = ViewBindings.findChildViewById<TextView>(root, 2131363412) ?: missing(2131363412)
        binding = ActorsActivityBinding(
            root as LinearLayout, backButton, retryButton, recycler, footerLoader, pageLoader, footer, titleView
        )
        setContentView(binding.root)

        // Refresh, retry and reload all restart from START_PAGE and replace the list.
        fallbackAction = { loadPage(reset = true) }
        attachSwipeRefresh(this) { loadPage(reset = true) }

        binding.backButton.setOnClickListener { finish() }
        binding.titleView.text = getString(R.string.cast)

        binding.recycler.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        binding.recycler.adapter = actorsAdapter
        binding.recycler.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                val manager = recyclerView.layoutManager as? LinearLayoutManager ?: return
                // Prefetch starts when one of the last six items is visible. For example, with 20
                // items loaded it starts once position 14 shows. The callback runs on every scroll
                // step, and the guards in loadPage absorb the repeats.
                if (manager.findLastVisibleItemPosition() >= manager.itemCount - 6) {
                    loadPage(reset = false)
                }
            }
        })
        binding.retryButton.setOnClickListener { loadPage(reset = true) }

        loadPage(reset = true)
    }

    fun loadPage(reset: Boolean) {
        // A running request blocks every call, including a reset. After the last page, only a
        // reset gets through.
        if (loading) return
        if (!reset && endReached) return
        clearPendingAction(binding.root)
        hasMore = false
        // A reset always starts from START_PAGE, however far paging has gone.
        val nextPage = if (reset) START_PAGE else page
        loading = true

        ViewUtils.setVisible(binding.footer, false)

        // The full-page loader appears only when the list is empty; later pages load without it.
        if ((actorsAdapter.items as List<*>).isEmpty()) {
            AnchoredOverlays.setAnchorOverlay(6, binding.pageLoader, false)
        }

        lifecycleScope.launch {
            loadActorsPage(nextPage, this@ActorsActivity, reset)
        }
    }
}
