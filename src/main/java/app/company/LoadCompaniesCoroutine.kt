/*
 * Loads one page of up to 60 companies into the companies screen, then updates its loading flags,
 * paging state and empty, error or retry views. It works on the activity's adapter, binding and
 * paging fields; passing ignoreCache clears the list before the new page is added.
 */
package app.company

import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.artwork.ViewUtils
import app.ui.handlers.ActivityAction
import app.ui2.AnchoredOverlays
import app.ui2.showDefaultSnackbar
import app.ui2.showError
import app.ui2.ItemDiffCallback
import com.garvenix.orgs.R
import com.garvenix.orgs.data.remote.RemoteRepository
import com.garvenix.orgs.ui.company.CompaniesActivity
import kotlinx.coroutines.CoroutineScope

/** The companies screen's page load as the block its lifecycle scope launches. */
class LoadCompaniesCoroutine(
    private val offset: Int,
    private val activity: CompaniesActivity,
    private val ignoreCache: Boolean
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) = activity.loadCompanies(offset, ignoreCache)
}

suspend fun CompaniesActivity.loadCompanies(
    offset: Int,
    ignoreCache: Boolean
) {
    val result = RemoteRepository.fetchCompanies(60, offset)
    val items = result.items
    // The adapter was built over its own ArrayList of rows (MultiTypeAdapter keeps it as Any).
    @Suppress("UNCHECKED_CAST")
    val companyItems = adapter.items as ArrayList<Any?>

    // Loading indicators and the refresh spinner are reset before the result is checked, so the
    // success path and the failure path both leave them off.
    AnchoredOverlays.setAnchorOverlay(4, binding.pageLoader, false)
    ViewUtils.setVisible(binding.footerLoader, false)

    isLoading = false

    findViewById<ViewGroup>(android.R.id.content)
        ?.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh)
        ?.isRefreshing = false

    if (!result.ok) {
        // With nothing shown yet, the error fills the screen; otherwise the loaded items stay and
        // only a retry snackbar appears.
        if (companyItems.isEmpty()) {
            ViewUtils.setVisible(binding.recycler, false)
            showError(binding.footer)
            ViewUtils.setVisible(binding.footer, true)
        } else {
            isFinished = true

            showDefaultSnackbar(binding.root, ActivityAction(this, ignoreCache, 2))
        }

        return
    }

    if (ignoreCache) {
        lastPage = 0

        val oldItems = companyItems.toList()
        companyItems.clear()
        val newItems = companyItems.toList()

        DiffUtil.calculateDiff(
            ItemDiffCallback(oldItems, newItems, 0),
            false
        ).dispatchUpdatesTo(adapter)
    }

    ++lastPage
    // Paging stops on a short page or once 80 pages are loaded: 45 items gives true, as does a
    // full page at lastPage 80. page becomes the next offset: offset 120 plus 60 items gives 180.
    isCached = items.size < 60 || lastPage >= 80
    page = items.size + offset

    if (items.isNotEmpty()) {
        companyItems.addAll(items)

        // The insert starts after the old items: 120 existing plus 60 new gives start 120, count
        // 60.
        adapter.notifyItemRangeInserted(companyItems.size - items.size, items.size)
    }

    ViewUtils.setVisible(binding.recycler, companyItems.size > 0)

    if (companyItems.isEmpty()) {
        showError(
            binding.footer,
            getString(R.string.empty_state_no_organizations),
            false
        )
        ViewUtils.setVisible(binding.footer, true)
    }
}
