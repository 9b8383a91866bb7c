/*
 * Starts a rewarded-ad claim from the points screen: the screen shows its loading state while the
 * ad session is made ready, then the claim flow runs if the screen is still there.
 */
package launcher

import androidx.lifecycle.lifecycleScope
import app.ads.AdManager
import app.ads.SessionRegistry
import com.garvenix.orgs.ui.points.PointsActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

object RewardLauncher {
    fun launch(activity: PointsActivity, onLoading: (Any?) -> Unit, start: () -> Unit) {
        if (activity.isFinishing || activity.isDestroyed) return
        onLoading(true)
        AdManager.prepare(activity)
        activity.lifecycleScope.launch {
            // A failed session setup is left to the claim flow, which reports it on the screen.
            runCatching { withContext(Dispatchers.IO) { SessionRegistry.ensureSession(null, allowKeyRotation = false) } }
            onLoading(false)
            if (!activity.isFinishing && !activity.isDestroyed) start()
        }
    }
}
