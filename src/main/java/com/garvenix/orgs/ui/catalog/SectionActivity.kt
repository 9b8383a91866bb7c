/*
 * Shows one catalog section as a paged poster grid. onCreate looks up each required child view to
 * build the binding, reads the section extras into fields, wires up the grid, clicks and refresh
 * callbacks, and starts the first load last. loadItems fetches a page on the IO dispatcher, then
 * appends it to the adapter back on the main thread. page, loading and endReached carry the paging
 * state between calls, so next-page loads continue from whatever the last first-page load left.
 */
package com.garvenix.orgs.ui.catalog

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import app.artwork.ViewUtils
import app.databinding.ActorsActivityBinding
import app.diagnostics.CallbackDispatcher
import app.jobs.BaseActivity
import app.ui.handlers.ScrollListener
import app.ui2.AnchoredOverlays
import app.ui2.PosterGridAdapter
import app.ui2.UiUtils
import app.ui2.clearPendingAction
import androidx.viewbinding.ViewBindings
import com.garvenix.orgs.ui.common.FocusSafeRecyclerView
import com.garvenix.orgs.data.remote.RemoteRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ui.filter.SectionRefreshCallback

/**
 * Paged grid of one catalog section. The "kind", "genre" and "order" extras select the
 * section and the "title" extra is shown as its heading.
 */
class SectionActivity : BaseActivity() {

    lateinit var binding: ActorsActivityBinding

    /**
     * Built with this activity when the object is constructed. Items enter it only through
     * loadItems, which appends to sourceItems and reports the inserted range.
     */
    val adapter = PosterGridAdapter(null, CallbackDispatcher(14, this))
    /**
     * Next page index to request. After any successful fetch, empty or not, it becomes the
     * requested page plus one.
     */
    var page = defaultPage
    /**
     * Set before the coroutine starts and cleared in its finally block, so an overlapping call
     * returns early instead of fetching the same page twice.
     */
    var loading = false
    /**
     * Set by an empty page or a failed fetch. Only a first-page load clears it again.
     */
    var endReached = false
    /**
     * loadItems sets this to false. The heading image scrolls the grid only while it is false.
     */
    var reset = false

    var sectionKind = "poster"
    var genre = "0"
    var sortOrder = "created"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Inflated without a parent. The root is later cast to LinearLayout, which throws
        // ClassCastException if the layout root is any other type.
        val view = layoutInflater.inflate(2131558452, null, false)

        //Looks up a child of the inflated layout; a missing one fails with its resource name.
        @Suppress("UNCHECKED_CAST")
        fun <T : View> requireView(id: Int): T {
            val found: View? = ViewBindings.findChildViewById<View>(view, id)
            return found as T?
                ?: throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(id))
        }

        val imageView: ImageView = requireView(2131362067)
        val textView: TextView = requireView(2131362123)
        val recyclerView: FocusSafeRecyclerView = requireView(2131362586)
        val progressBar: ProgressBar = requireView(2131362722)
        val progressBar1: ProgressBar = requireView(2131362723)
        val layout: LinearLayout = requireView(2131363277)
        val titleView: TextView = requireView(2131363412)
        binding = ActorsActivityBinding(
            view as LinearLayout,
            imageView,
            textView,
            recyclerView,
            progressBar,
            progressBar1,
            layout,
            titleView
        )
        setContentView(binding.root)

        // Two separate SectionRefreshCallback instances are made that differ only in their second
        // argument: one is kept in refreshCallback and the other goes to the swipe-refresh setup.
        fallbackAction = SectionRefreshCallback(this, 0)
        ViewUtils.attachSwipeRefresh(this, SectionRefreshCallback(this, 1))

        // Read before the first load, because loadItems sends these three fields with every
        // request. Each missing extra falls back to its default.
        sectionKind = intent.getStringExtra("kind") ?: "poster"
        genre = intent.getStringExtra("genre") ?: "0"
        sortOrder = intent.getStringExtra("order") ?: "created"
        binding.titleView.text = intent.getStringExtra("title").orEmpty()
        binding.backButton.setOnClickListener {
            if (!reset) {
                binding.recycler.scrollToPosition(defaultPage)
            }
        }
        UiUtils.setupGridAdapter(
            binding.recycler,
            adapter,
            ViewUtils.gridColumns(this)
        )

        binding.recycler.addOnScrollListener(ScrollListener(2, this))
        binding.retryButton.setOnClickListener {
            finish()
        }

        loadItems(true)
    }

    /**
     * Loads the first page when [firstPage] is set, otherwise the next one. Does nothing while a
     * load is running, or for a next page once [endReached] is set.
     */
    fun loadItems(firstPage: Boolean) {
        // Example: two scroll events in a row call loadItems(false); the second returns here
        // because loading is still true.
        if (loading || (!firstPage && endReached)) return
        clearPendingAction(binding.root)
        loading = true
        reset = false
        if (firstPage) {
            // Clearing endReached lets paging resume after an earlier load hit the end.
            endReached = false
            ViewUtils.setVisible(binding.footer, false)
            ViewUtils.setVisible(binding.recycler, true)
        }
        // Only an empty grid gets this overlay change. A grid that already shows items is left as
        // it is while later pages load.
        if (adapter.sourceItems.size == 0) {
            AnchoredOverlays.setAnchorOverlay(2, binding.pageLoader, false)
        }
        // Captured before the coroutine runs. A first-page request ignores page and starts again
        // from defaultPage.
        val requestedPage = if (firstPage) defaultPage else page

        lifecycleScope.launch {
            try {
                // Only the fetch runs on the IO dispatcher. The code after it resumes in
                // lifecycleScope on the main thread, where the adapter and views can be touched.
                val fetched = withContext(Dispatchers.IO) {
                    RemoteRepository.catalogResult(sectionKind, genre, sortOrder, requestedPage).value.orEmpty()
                }
                // Example: a first-page load requests 0 and leaves page at 1, so the next call
                // requests 1 and leaves 2.
                page = requestedPage + 1
                if (fetched.isEmpty()) {
                    endReached = true
                } else {
                    adapter.appendPosters(fetched)
                }
            } catch (e: Exception) {
                // Any failed fetch is treated like the end of the section, so later next-page
                // calls return early.
                endReached = true
            } finally {
                // Runs after both success and failure, so loading is always released and the
                // overlay call is always made.
                loading = false
                AnchoredOverlays.setAnchorOverlay(4, binding.pageLoader, false)
                // If nothing has loaded at all, the empty-state layout replaces the grid.
                if (adapter.sourceItems.size == 0) {
                    ViewUtils.setVisible(binding.footer, true)
                    ViewUtils.setVisible(binding.recycler, false)
                }
            }
        }
    }

    companion object {
        /**
         * Index of the first page, and also the grid position the heading image scrolls to.
         */
        const val defaultPage = 0

        /** Opens the [kind] section of [genre] sorted by [order], under [title]: the extras onCreate reads. */
        fun newIntent(context: Context, title: String, kind: String, genre: String, order: String): Intent =
            Intent(context, SectionActivity::class.java)
                .putExtra("title", title)
                .putExtra("kind", kind)
                .putExtra("genre", genre)
                .putExtra("order", order)
    }
}
