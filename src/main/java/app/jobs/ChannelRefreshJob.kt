/*
 * Refreshes ad state, and sometimes the home sections, after a version fetch, but only while the
 * activity still matches the state captured when the job was built. run fetches versions first and
 * treats any fetch failure as a silent no-op. It then compares tracking, server key, store
 * revision, refresh block and the selected tab against the constructor values before it touches
 * AdManager or the home fragment.
 */
package app.jobs

import app.ads.AdManager
import app.home.HomeFragment
import app.library.SessionStore
import app.session2.SessionTracker
import app.tracking.TrackingScope
import app.artwork.QueryUtils
import com.garvenix.orgs.data.remote.RemoteRepository
import com.garvenix.orgs.data.remote.ServerConfigManager
import com.garvenix.orgs.ui.MainActivity
import kotlinx.coroutines.CancellationException

/**
 * Fetches the remote versions. If the activity is still on the same tab with the same
 * server and revision, it refreshes the ad state. When the stored content key still
 * matches, it also reloads the home sections.
 */
class ChannelRefreshJob(
    private val activity: MainActivity,
    private val scope: TrackingScope,
    private val source: String,
    private val expectedRevision: Long,
    private val tabIndex: Int,
    private val contentKey: String
) {
    suspend fun run() {
        val versions = try {
            RemoteRepository.fetchVersions()
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the coroutine stops; any other fetch error becomes null
            // and ends the run.
            throw e
        } catch (expected: Exception) {
            null
        } ?: return
        try {
            if (!SessionTracker.shouldTrack(activity, scope)) return
            if (source != ServerConfigManager.current.key() || expectedRevision != SessionStore.storeRevision || activity.isRefreshBlocked()) return
            if (activity.binding.viewPager.currentItem != tabIndex) return
            if (!versions.ok) return
            // A zero adsVersion, or one equal to the stored ads_version, only requests a refresh.
            // A new nonzero value is stored first: for example, stored 4 and fetched 5 saves 5 and
            // then calls onAdsVersionChanged.
            if (versions.adsVersion != 0L) {
                if (versions.adsVersion != SessionStore.sp.getLong("ads_version", 0L)) {
                    SessionStore.sp.edit().putLong("ads_version", versions.adsVersion).apply()
                    AdManager.onAdsVersionChanged()
                } else AdManager.requestRefresh()
            } else AdManager.requestRefresh()
            val currentContentKey = RemoteRepository.buildHomeContentKey()
            // Home reloads only when the normalized stored value under the current key equals
            // contentKey and that key also matches the fetched contentRevision.
            if (QueryUtils.normalizeRevision(SessionStore.sp.getString(currentContentKey, null)) == contentKey && QueryUtils.isSameRevision(contentKey, versions.contentRevision)) {
                val homeFragment = activity.getFragment(0) as? HomeFragment
                if (homeFragment?.binding != null) {
                    homeFragment.loadSections(true)
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (expected: Exception) {
            // A failed refresh is dropped.
        }
    }
}
