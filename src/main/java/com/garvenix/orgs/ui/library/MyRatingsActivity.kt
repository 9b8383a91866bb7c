package com.garvenix.orgs.ui.library

import adapters.LayoutHelper
import adapters.LibraryAdapter
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.jobs.BaseActivity
import callbacks.ClickAction
import callbacks.ScreenMode
import com.google.android.gms.internal.ads.R6_2
import com.garvenix.orgs.R
import handlers.ActionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import views.EdgeToEdge
import app.artwork.ViewUtils

class MyRatingsActivity : BaseActivity() {
    lateinit var binding: R6_2
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * Items get no tap handler, only a long-press action.
     */
    val adapter = LibraryAdapter(
        onClick = null,
        onLongClick = ActionHandler(24, this)
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = R6_2.j(layoutInflater)
        setContentView(binding.a as LinearLayout)
        EdgeToEdge.apply(this, ScreenMode(20, this))
        with(binding) {
            (i as TextView).setText(R.string.my_ratings)
            (f as ImageView).setImageResource(R.drawable.ic_round_star_24)
            (h as TextView).setText(R.string.ios_ratings_title)
            (g as TextView).setText(R.string.ios_ratings_message)
            (b as ImageView).setOnClickListener(ClickAction(29, this@MyRatingsActivity))
            (c as ImageView).visibility = View.GONE
        }
        LayoutHelper.setupGrid(binding.d as RecyclerView, adapter, ViewUtils.gridColumns(this))
        (binding.d as RecyclerView).setHasFixedSize(true)
        // Ratings load once in onCreate, not on resume. Each element of json replaces the whole
        // list, so only the last element's parse stays on screen.
        scope.launch { AccountService.loadRatings(this@MyRatingsActivity) { json -> if (!isFinishing && !isDestroyed) json.forEach { adapter.submitList(Rating.parseList(json, it).map { r -> r.toPoster() }) } } }
    }

    override fun onDestroy() { scope.cancel(); super.onDestroy() }
}
