/*
 * Loads the current user's name badge and binds it to a weakly held view. Loads run one at a time
 * under NameBadgeLoader's shared mutex, and results are cached in that loader's lastKey, lastBadge
 * and lastFetchTime for 60 seconds per scope key. After loading, the badge is bound only while the
 * key is still current and the view is still attached.
 */
package app.ui2

import android.os.SystemClock
import android.widget.TextView
import app.download.CallbackDispatcher
import app.library.SessionStore
import com.garvenix.orgs.data.model.NameBadge
import com.garvenix.orgs.data.remote.RemoteRepository
import java.lang.ref.WeakReference
import java.util.concurrent.CancellationException

class NameBadgeRefresher(
    private val viewRef: WeakReference<TextView>,
    private val key: ScopeKey
) {
    suspend fun refresh() {
        val mutex = NameBadgeLoader.lock
        // The lock covers only the load. Binding happens after unlock.
        mutex.lock()
        val badge = try {
            loadBadge()
        } finally {
            mutex.unlock()
        }
        val view = viewRef.get() ?: return
        val fetchedBadge = badge ?: return
        // If the session generation, base URL or user changed during the fetch, the result is
        // dropped.
        if (key != NameBadgeLoader.currentKey() || !view.isAttachedToWindow) {
            return
        }
        BadgeBinder.bindBadge(view, fetchedBadge, CallbackDispatcher(key, 7, fetchedBadge))
    }

    private suspend fun loadBadge(): NameBadge? {
        if (key != NameBadgeLoader.currentKey() || !hasUserId()) {
            return null
        }
        val now = SystemClock.elapsedRealtime()
        // A new key resets the cache to an invisible default badge and marks it as never fetched.
        if (NameBadgeLoader.lastKey != key) {
            NameBadgeLoader.lastKey = key
            NameBadgeLoader.lastBadge = NameBadge()
            NameBadgeLoader.lastFetchTime = Long.MIN_VALUE
        }
        val lastFetch = NameBadgeLoader.lastFetchTime
        // Example: last fetch at 10000 ms and now 50000 ms gives a gap of 40000, which is under
        // 60000, so the cached badge is returned without a request.
        if (lastFetch != Long.MIN_VALUE && now - lastFetch < 60000) {
            return NameBadgeLoader.lastBadge
        }
        // Stamping before the request makes a failed fetch count too, so retries wait 60 s.
        // Cancellation clears the stamp so the next attempt fetches again.
        NameBadgeLoader.lastFetchTime = now
        val me = try {
            RemoteRepository.getSubscriptionMe()
        } catch (e: CancellationException) {
            NameBadgeLoader.lastFetchTime = Long.MIN_VALUE
            throw e
        } catch (e: Exception) {
            // Other failures give null, and the previous cached badge is returned.
            null
        }
        if (key != NameBadgeLoader.currentKey() || !hasUserId()) {
            return null
        }
        if (me != null) {
            // A response without name_badge replaces the cache with the invisible default.
            NameBadgeLoader.lastBadge = me.name_badge ?: NameBadge()
        }
        return NameBadgeLoader.lastBadge
    }

    private fun hasUserId(): Boolean = SessionStore.sp.getString("user_id", "").orEmpty().isNotEmpty()
}
