package com.garvenix.orgs.ui.library

import app.ui2.UiUtils
import app.ui2.PosterGridAdapter
import android.os.Bundle
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.jobs.BaseActivity
import callbacks.ScreenMode
import app.databinding.LibraryGridBinding
import com.garvenix.orgs.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import app.library.ui.MyListClickListener
import app.library.ui.MyListRefreshCoroutine
import app.library.ui.PosterClickHandler
import app.library.SessionStore
import app.library.LibraryStorage
import com.garvenix.orgs.data.model.Poster
import app.artwork.ViewUtils

class MyListActivity : BaseActivity() {
    lateinit var binding: LibraryGridBinding
    /** Set while a remote load runs; MyListRefreshCoroutine clears it when the load ends. */
    var isLoading = false
    /**
     * Main.immediate keeps UI updates on the main thread. SupervisorJob stops one failed load from
     * cancelling later ones. onDestroy cancels the whole scope.
     */
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    val adapter = PosterGridAdapter(
        PosterClickHandler(this, 0),
        PosterClickHandler(this, 1)
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = LibraryGridBinding.inflate(layoutInflater)
        setContentView(binding.root)
        ViewUtils.attachSwipeRefresh(this, ScreenMode(19, this))
        with(binding) {
            titleText.setText(R.string.my_list)
            emptyIcon.setImageResource(R.drawable.ic_people)
            emptyTitle.setText(R.string.ios_empty_title)
            emptyMessage.setText(R.string.ios_empty_message)
            backButton.setOnClickListener(MyListClickListener(this@MyListActivity, 0))
            clearButton.setOnClickListener(MyListClickListener(this@MyListActivity, 1))
        }
        UiUtils.setupGridAdapter(binding.recyclerView, adapter, ViewUtils.gridColumns(this))
        binding.recyclerView.setHasFixedSize(true)
    }

    override fun onDestroy() { scope.cancel(); super.onDestroy() }

    /**
     * Reloading on every resume shows changes made to the local store on other screens.
     */
    override fun onResume() { super.onResume(); loadLibrary() }

    fun loadLibrary() {
        val items = LibraryStorage.loadSavedItems().map { it.toPoster() }
        // Local items are shown at once, before any remote result arrives.
        showItems(items)
        // The remote load runs only when a non-empty user_id is stored. A missing key reads as "",
        // and orEmpty covers a null.
        if (SessionStore.sp.getString("user_id", "").orEmpty().isNotEmpty()) {
            // Read before launching, so the load uses the stamp as it was at this call.
            val syncStamp = SessionStore.sessionGeneration
            // The load runs in this screen's scope, which onDestroy cancels, and its result is
            // dropped when the session changed meanwhile.
            isLoading = true
            scope.launch { MyListRefreshCoroutine(syncStamp, this@MyListActivity).run() }
        } else {
            // Not signed in: stop any pull-to-refresh indicator
            findViewById<ViewGroup>(android.R.id.content)
                ?.findViewById<SwipeRefreshLayout>(2131362921)
                ?.isRefreshing = false
        }
    }

    /**
     * MyListAction's call (every kind; the load error snackbar's Retry is its kind 2). This screen marks no
     * selection, so leaving it is loading the list again, as the pull-to-refresh does (ScreenMode 19).
     */
    fun exitSelectionMode() = loadLibrary()

    fun showItems(items: List<Poster>) {
        // The list and the empty-state layout are always shown opposite each other.
        adapter.replacePosters(items)
        val empty = items.isEmpty()
        ViewUtils.setVisible(binding.recyclerView, !empty)
        ViewUtils.setVisible(binding.emptyState, empty)
        ViewUtils.setVisible(binding.clearButton, !empty)
        // Its word stands under it in one wrapper (activity_carry), which shows and hides with it.
        (binding.clearButton.parent as ViewGroup).visibility = binding.clearButton.visibility
    }

    companion object {
        /** MyListAction reads it before each call and uses it no further. */
        const val initialPosition = 0
    }
}
