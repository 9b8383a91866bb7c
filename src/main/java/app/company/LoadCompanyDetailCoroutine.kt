/*
 * Fetches one company's detail and fills the company screen with its title, logo or initials,
 * counts, description and tabs. Any failure in the fetch becomes null and shows a retry snackbar
 * instead; both paths stop the swipe-refresh spinner.
 */
package app.company

import android.view.ViewGroup
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.artwork.MediaUtils
import app.artwork.ViewUtils
import app.ui2.AnchoredOverlays
import app.ui2.showDefaultSnackbar
import com.garvenix.orgs.R
import com.garvenix.orgs.data.remote.RemoteRepository
import com.garvenix.orgs.ui.company.CompanyActivity
import kotlinx.coroutines.CoroutineScope

/** The company screen's detail load as the block its lifecycle scope launches. */
class LoadCompanyDetailCoroutine(private val activity: CompanyActivity) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) = activity.loadCompanyDetail()
}

suspend fun CompanyActivity.loadCompanyDetail() {
    val detail = runCatching {
        RemoteRepository.fetchCompany(companyId.toString())
    }.getOrNull()

    AnchoredOverlays.setAnchorOverlay(4, binding.progressBar, false)

    if (detail == null) {
        showDefaultSnackbar(binding.root, CompanyActivityAction(this, 2))

        findViewById<ViewGroup>(android.R.id.content)
            ?.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh)
            ?.isRefreshing = false

        return
    }

    companyDetail = detail

    // nameAr and nameEn are joined, with name standing in for a blank nameEn, after dropping
    // blanks and duplicates: nameAr "X", a blank nameEn and name "X" give just "X". Only when both
    // are blank does name alone, then the string resource, apply.
    val title = when {
        !detail.nameAr.isBlank() || !detail.nameEn.isBlank() -> listOf(
            detail.nameAr,
            detail.nameEn.ifBlank { detail.name },
        )
            .filter { it.isNotBlank() }
            .distinct()
            .joinToString(" · ")

        detail.name.isNotBlank() -> detail.name
        else -> getString(R.string.company_title)
    }

    binding.title.text = title
    binding.collapsedTitle.text = title

    val http = detail.image.trim()

    // A placeholder image is replaced by initials from the first non-blank of nameAr, nameEn and
    // name, while their color always comes from name.
    if (!MediaUtils.isPlaceholderUrl(http)) {
        ViewUtils.setVisible(binding.initials, false)
        MediaUtils.loadImageWithCallback(binding.logo, http, null)
    } else {
        binding.logo.setImageDrawable(null)

        val name = detail.nameAr.ifBlank { detail.nameEn.ifBlank { detail.name } }
        binding.initials.text = ViewUtils.initialsOf(name)
        binding.initials.setTextColor(ViewUtils.colorForName(detail.name))
        ViewUtils.setVisible(binding.initials, true)
    }

    val movieCount = detail.movies.size
    val seriesCount = detail.series.size
    // A positive count from the detail is used as is; otherwise the lists are summed, so count 0
    // with 3 movies and 2 series gives 5.
    val totalCount = if (detail.count > 0) detail.count else movieCount + seriesCount

    binding.counts.text = getString(R.string.company_counts_format, totalCount, movieCount, seriesCount)

    ViewUtils.setVisible(binding.counts, totalCount > 0)

    ViewUtils.setVisible(binding.description, !detail.description.isBlank())
    binding.description.text = detail.description

    ViewUtils.setVisible(binding.moviesTab, movieCount > 0)
    ViewUtils.setVisible(binding.seriesTab, seriesCount > 0)
    // The tab bar shows only when both lists are non-empty, and selectTab gets false only when
    // there are series but no movies.
    ViewUtils.setVisible(binding.tabs, movieCount > 0 && seriesCount > 0)
    selectTab(detail.movies.isNotEmpty() || detail.series.isEmpty())

    findViewById<ViewGroup>(android.R.id.content)
        ?.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh)
        ?.isRefreshing = false
}
