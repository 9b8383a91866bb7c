package com.garvenix.orgs.ui.library

import adapters.LayoutHelper
import adapters.LibraryAdapter
import android.os.Bundle
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.jobs.BaseActivity
import callbacks.ScreenMode
import com.google.android.gms.internal.ads.R6_2
import com.garvenix.orgs.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import listeners.ButtonClickListener
import listeners.ItemCallback
import storage.AppPrefs
import storage.LibraryStore
import views.EdgeToEdge
import app.artwork.ViewUtils

class MyListActivity : BaseActivity() {
    lateinit var binding: R6_2
    /**
     * Main.immediate keeps UI updates on the main thread. SupervisorJob stops one failed load from
     * cancelling later ones. onDestroy cancels the whole scope.
     */
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    val adapter = LibraryAdapter(
        ItemCallback(this, 0),
        ItemCallback(this, 1)
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = R6_2.j(layoutInflater)
        setContentView(binding.a as LinearLayout)
        EdgeToEdge.apply(this, ScreenMode(19, this))
        with(binding) {
            (i as TextView).setText(R.string.my_list)
            (f as ImageView).setImageResource(R.drawable.ic_people)
            (h as TextView).setText(R.string.ios_empty_title)
            (g as TextView).setText(R.string.ios_empty_message)
            (b as ImageView).setOnClickListener(ButtonClickListener(this@MyListActivity, 0))
            (c as ImageView).setOnClickListener(ButtonClickListener(this@MyListActivity, 1))
        }
        LayoutHelper.setupGrid(binding.d as RecyclerView, adapter, ViewUtils.gridColumns(this))
        (binding.d as RecyclerView).setHasFixedSize(true)
    }

    override fun onDestroy() { scope.cancel(); super.onDestroy() }

    /**
     * Reloading on every resume shows changes made to the local store on other screens.
     */
    override fun onResume() { super.onResume(); loadLibrary() }

    fun loadLibrary() {
        val items = LibraryStore.items().map { it.toPoster() }
        // Local items are shown at once, before any remote result arrives.
        updateEmptyState(items)
        // The remote load runs only when a non-empty user_id is stored. A missing key reads as "",
        // and orEmpty covers a null.
        if (AppPrefs.sp.getString("user_id", "").orEmpty().isNotEmpty()) {
            // Read before launching, so the load uses the stamp as it was at this call.
            val syncStamp = AppPrefs.syncStamp
            // The callback can arrive after the activity closes, so it is ignored once finishing
            // or destroyed.
            scope.launch { AccountService.loadRemote(this@MyListActivity, syncStamp) { sync -> if (!isFinishing && !isDestroyed) updateEmptyState(sync) } }
        } else {
            // Not signed in: stop any pull-to-refresh indicator
            findViewById<ViewGroup>(android.R.id.content)
                ?.findViewById<SwipeRefreshLayout>(2131362921)
                ?.isRefreshing = false
        }
    }

    fun updateEmptyState(items: List<Poster>) {
        // The list and the empty-state layout are always shown opposite each other.
        adapter.submitList(items)
        val empty = items.isEmpty()
        ViewUtils.setVisible(binding.d as RecyclerView, !empty)
        ViewUtils.setVisible(binding.e as LinearLayout, empty)
        ViewUtils.setVisible(binding.c as ImageView, !empty)
    }
}
