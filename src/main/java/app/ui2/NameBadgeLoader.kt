/*
 * Binds the cached badge at once for the current scope key, then launches a NameBadgeRefresher in
 * the owner's lifecycle scope. It also holds the mutex and cache that the refresher reads and
 * writes. The scope key combines session generation, API base URL and stored user id.
 */
package app.ui2

import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import app.library.SessionStore
import com.garvenix.orgs.data.model.NameBadge
import com.garvenix.orgs.data.remote.ServerConfigManager
import java.lang.ref.WeakReference
import androidx.appcompat.app.AppCompatActivity
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex

object NameBadgeLoader {
    val lock = Mutex()
    var lastKey: ScopeKey? = null
    var lastBadge = NameBadge()
    var lastFetchTime = Long.MIN_VALUE

    fun attach(view: TextView, owner: AppCompatActivity) {
        val key = currentKey()
        // With no stored user id, any bound badge is removed and no refresh starts.
        if (SessionStore.sp.getString("user_id", "").orEmpty().isEmpty()) {
            BadgeBinder.bindings.remove(view)?.get()?.restoreView()
            return
        }
        // The cache is used only if it belongs to this key; otherwise an invisible placeholder is
        // bound.
        val badge = if (lastKey == key) lastBadge else NameBadge()
        BadgeBinder.bindBadge(view, badge, app.diagnostics.CallbackDispatcher(15, key))
        val weakView = WeakReference(view)
        val scope = owner.lifecycleScope

        scope.launch { NameBadgeRefresher(weakView, key).refresh() }
    }

    fun currentKey(): ScopeKey {
        val generation = SessionStore.sessionGeneration
        val base = ServerConfigManager.apiConfig.baseUrl()
        val userId = SessionStore.sp.getString("user_id", "").orEmpty()
        return ScopeKey(generation, base, userId)
    }
}
