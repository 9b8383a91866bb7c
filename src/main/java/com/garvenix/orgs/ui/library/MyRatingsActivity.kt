package com.garvenix.orgs.ui.library

import app.ui2.UiUtils
import app.ui2.PosterGridAdapter
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.jobs.BaseActivity
import app.ui.handlers.ClickHandler
import callbacks.ScreenMode
import app.databinding.LibraryGridBinding
import app.library.SessionStore
import app.library.ui.MyRatingsRefreshCoroutine
import com.garvenix.orgs.data.model.Poster
import com.garvenix.orgs.R
import app.diagnostics.CallbackDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import app.artwork.ViewUtils

class MyRatingsActivity : BaseActivity() {
    lateinit var binding: LibraryGridBinding
    /** Set while the ratings load runs; MyRatingsRefreshCoroutine clears it when the load ends. */
    var isLoading = false
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * A tap does nothing; only the long press acts on an item.
     */
    val adapter = PosterGridAdapter(
        clickHandler = {},
        longClickHandler = { CallbackDispatcher(24, this).invoke(it) }
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = LibraryGridBinding.inflate(layoutInflater)
        setContentView(binding.root)
        ViewUtils.attachSwipeRefresh(this, ScreenMode(20, this))
        with(binding) {
            titleText.setText(R.string.my_ratings)
            emptyIcon.setImageResource(R.drawable.ic_round_star_24)
            emptyTitle.setText(R.string.ios_ratings_title)
            emptyMessage.setText(R.string.ios_ratings_message)
            backButton.setOnClickListener(ClickHandler(23, this@MyRatingsActivity))
            clearButton.visibility = View.GONE
            // Its word stands under it in one wrapper (activity_carry), hidden with it.
            (clearButton.parent as View).visibility = View.GONE
        }
        UiUtils.setupGridAdapter(binding.recyclerView, adapter, ViewUtils.gridColumns(this))
        binding.recyclerView.setHasFixedSize(true)
        // Ratings load once in onCreate, not on resume, and the result is dropped when the
        // session changed meanwhile.
        isLoading = true
        scope.launch { MyRatingsRefreshCoroutine(SessionStore.sessionGeneration, this@MyRatingsActivity).run() }
    }

    /** Shows the rated posters in the grid, or the empty state when there are none (as MyListActivity). */
    fun showItems(items: List<Poster>) {
        adapter.replacePosters(items)
        ViewUtils.setVisible(binding.recyclerView, items.isNotEmpty())
        ViewUtils.setVisible(binding.emptyState, items.isEmpty())
    }

    /**
     * MyRatingsAction's call (every kind; the load error snackbar's Retry is its kind 2). This screen marks no
     * selection, so leaving it is loading the ratings again, as the pull-to-refresh does (ScreenMode 20).
     */
    fun exitSelectionMode() = ScreenMode(20, this).invoke()

    override fun onDestroy() { scope.cancel(); super.onDestroy() }

    companion object {
        /** MyRatingsAction reads it before each call and uses it no further. */
        const val initialPosition = 0
    }
}
