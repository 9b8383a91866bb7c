/*
 * Shows one company, picked by the "company_id" and "company_name" intent extras, with its posters
 * in a grid and tabs to switch between movies and series. onCreate reads the extras, sets up the
 * views and then calls loadDetail. loadDetail either shows the empty view for a missing id or
 * launches LoadCompanyDetailCoroutine on the lifecycle scope. The loaded CompanyDetail is kept in
 * companyDetail, and selectTab reads it to restyle the two tabs and fill the adapter with that
 * tab's list.
 */
package com.garvenix.orgs.ui.company

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.lifecycleScope
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.garvenix.orgs.R
import com.garvenix.orgs.data.model.CompanyDetail
import app.artwork.ViewUtils
import company.CompanyAction
import company.CompanyClickListener
import app.company.LoadCompanyDetailCoroutine
import app.databinding.CompanyBinding
import app.jobs.BaseActivity
import app.ui2.AnchoredOverlays
import app.ui2.PosterGridAdapter
import app.ui2.clearPendingAction
import app.ui2.UiUtils
import app.diagnostics.CallbackDispatcher
import androidx.core.content.ContextCompat
import kotlinx.coroutines.launch

class CompanyActivity : BaseActivity() {
    lateinit var binding: CompanyBinding
    val adapter = PosterGridAdapter(null, CallbackDispatcher(18, this))
    /**
     * A value of DEFAULT_VALUE (0) means no company id was supplied, and loadDetail then stops
     * early.
     */
    var companyId = DEFAULT_VALUE
    /**
     * Stays null until a detail is stored; while it is null, loadDetail shows the progress overlay
     * and selectTab falls back to an empty list.
     */
    var companyDetail: CompanyDetail? = null

    companion object {
        const val DEFAULT_VALUE = 0
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = CompanyBinding.inflate(layoutInflater)
        setContentView(binding.root)
        fallbackAction = CompanyAction(this, 0)
        ViewUtils.attachSwipeRefresh(this, CompanyAction(this, 1))
        // If the intent is null or has no extra, companyId stays 0.
        companyId = intent?.getIntExtra("company_id", DEFAULT_VALUE) ?: DEFAULT_VALUE
        // A missing name becomes an empty string, and the name view is then hidden because the
        // name is blank.
        val name = intent?.getStringExtra("company_name").orEmpty()

        binding.backButton.setOnClickListener(CompanyClickListener(this, 0))
        binding.titleView.text = getString(R.string.companies)
        binding.nameView.text = name
        ViewUtils.setVisible(binding.nameView, name.isNotBlank())
        val columns = ViewUtils.gridColumns(this)
        UiUtils.setupGridAdapter(binding.recyclerView, adapter, columns)
        binding.moviesTab.setOnClickListener(CompanyClickListener(this, 1))
        binding.seriesTab.setOnClickListener(CompanyClickListener(this, 2))
        loadDetail()
    }

    fun loadDetail() {
        clearPendingAction(binding.root)
        // With no id there is nothing to fetch, so the empty view is shown and any running
        // swipe-refresh spinner is stopped before returning.
        if (companyId == DEFAULT_VALUE) {
            binding.emptyView.visibility = View.VISIBLE
            // The swipe layout is looked up by id under the content view, and each step is
            // null-safe, so a missing layout is skipped.
            findViewById<ViewGroup>(android.R.id.content)?.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh)?.isRefreshing = false
            return
        }
        // The spinner shows only on the first load; a refresh after data has arrived keeps the
        // current content on screen.
        if (companyDetail == null) {
            AnchoredOverlays.setAnchorOverlay(4, binding.progressBar, true)
        }
        ViewUtils.setVisible(binding.emptyView, false)
        lifecycleScope.launch(block = LoadCompanyDetailCoroutine(this))
    }

    fun selectTab(isMovies: Boolean) {
        // Passing 0 as the background resource removes the pill from the tab that is not selected.
        binding.moviesTab.setBackgroundResource(if (isMovies) R.drawable.tab_pill_selected else 0)
        binding.moviesTab.setTextColor(ContextCompat.getColor(this, if (isMovies) R.color.tab_selected else R.color.tab_unselected))
        binding.seriesTab.setBackgroundResource(if (!isMovies) R.drawable.tab_pill_selected else 0)
        binding.seriesTab.setTextColor(ContextCompat.getColor(this, if (!isMovies) R.color.tab_selected else R.color.tab_unselected))
        // If companyDetail is null or the chosen list is null, items is empty, so the grid clears
        // and the empty view shows.
        val items = if (isMovies) companyDetail?.movies ?: emptyList() else companyDetail?.series ?: emptyList()
        adapter.replacePosters(items)
        ViewUtils.setVisible(binding.emptyView, items.isEmpty())
    }
}
