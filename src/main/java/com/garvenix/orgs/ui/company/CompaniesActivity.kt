/*
 * Shows a list of companies, loaded one page at a time, in a vertical RecyclerView whose rows come
 * from a MultiTypeAdapter. Swipe-to-refresh, the back button, the retry button and the scroll
 * listener are each wired to helper objects, told apart by small integer codes. loadPage is the
 * single entry point for fetching: it checks the isLoading and isCached flags, updates the loading
 * views, then hands the target page and the reset flag to LoadCompaniesCoroutine on the lifecycle
 * scope.
 */
package com.garvenix.orgs.ui.company

import android.os.Bundle
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import app.account.MultiTypeAdapter
import app.artwork.ViewUtils
import company.CompaniesAction
import company.CompaniesClickListener
import app.company.LoadCompaniesCoroutine
import app.databinding.ActorsActivityBinding
import app.diagnostics.CallbackDispatcher
import app.jobs.BaseActivity
import app.ui.handlers.ScrollListener
import app.ui2.AnchoredOverlays
import app.ui2.clearPendingAction
import com.garvenix.orgs.R
import kotlinx.coroutines.launch

class CompaniesActivity : BaseActivity() {
    /**
     * Both page counters start at DEFAULT_VALUE, which is 0, so the first load requests page 0.
     */
    var page = DEFAULT_VALUE
    var lastPage = DEFAULT_VALUE
    var isLoading = false
    var isFinished = false
    var isCached = false
    val adapter = MultiTypeAdapter(CallbackDispatcher(17, this), 'c')

    companion object {
        const val DEFAULT_VALUE = 0
    }

    lateinit var binding: ActorsActivityBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActorsActivityBinding.inflate(layoutInflater)
        setContentView(binding.root)
        fallbackAction = CompaniesAction(this, 0)
        ViewUtils.attachSwipeRefresh(this, CompaniesAction(this, 1))
        binding.backButton.setOnClickListener(CompaniesClickListener(this, 0))
        binding.titleView.text = getString(R.string.companies)
        binding.recycler.layoutManager = LinearLayoutManager(this)
        binding.recycler.adapter = adapter
        binding.recycler.addOnScrollListener(
            ScrollListener(3, this@CompaniesActivity)
        )
        binding.retryButton.setOnClickListener(CompaniesClickListener(this, 1))
        // The first load is a reset, so it starts from page 0 even after the isCached check.
        loadPage(true)
    }

    fun loadPage(reset: Boolean) {
        // A second load never starts while one is running, and once isCached is true only a reset
        // gets through.
        if (isLoading || (!reset && isCached)) return
        clearPendingAction(binding.root)
        isFinished = false
        // A reset starts again from the first page; otherwise the current page is loaded.
        val targetPage = if (reset) 0 else page
        isLoading = true
        ViewUtils.setVisible(binding.footer, false)
        // The full-page progress overlay appears only while the list is empty, so loading more
        // pages under existing rows does not cover them.
        if ((adapter.items as List<*>).isEmpty()) {
            AnchoredOverlays.setAnchorOverlay(6, binding.pageLoader, false)
        }
        // isLoading is set to true above and is not cleared anywhere in this class.
        lifecycleScope.launch(block = LoadCompaniesCoroutine(targetPage, this, reset))
    }
}
