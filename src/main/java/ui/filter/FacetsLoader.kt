/*
 * Fetches catalog facets for the panel's media type and applies them only if the panel is still
 * open and this request is still the current one; otherwise the response is discarded. A failed
 * fetch shows an error message, a retry button and a snackbar instead.
 */
package ui.filter

import android.view.View
import android.widget.TextView
import com.garvenix.orgs.data.remote.RemoteRepository
import java.util.concurrent.CancellationException
import app.ui2.clearPendingAction
import app.ui2.getErrorMessage
import app.ui2.showDefaultSnackbar

suspend fun loadFacets(p: FilterPanel, forcedCategory: String?, excludeSelf: Boolean, requestId: Long) {
  val response = try {
    RemoteRepository.fetchCatalogFacets(p.mediaType, forcedCategory ?: "all", excludeSelf)
  } catch (e: CancellationException) {
    throw e
  } catch (_: Exception) {
    null
  }
  if (!p.dismissed && p.popup.isShowing && !(requestId != p.requestId || (forcedCategory != p.animeCategory()))) {
    val binding = p.binding
    binding.loadingText.visibility = View.GONE
    binding.filtersContent.visibility = if (response != null) View.VISIBLE else View.GONE
    if (response != null) {
      p.catalogFacets = response
      binding.errorText.visibility = View.GONE
      binding.retryButton.visibility = View.GONE
      clearPendingAction(binding.root)
      p.bindFilters()
    } else {
      (binding.errorText as TextView).text =
        getErrorMessage(p.context)
      binding.errorText.visibility = View.VISIBLE
      binding.retryButton.visibility = View.VISIBLE
      showDefaultSnackbar(binding.root, FilterResetAction(p, 6))
    }
  }
}
