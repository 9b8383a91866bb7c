/*
 * Runs one request from the companion page on the UI thread (CompanionJsBridge.request posts it):
 * a request arriving while the bridge is not ready, or whose id is still pending, is dropped;
 * otherwise its id is marked pending and NativeCommandHandler answers it on the activity's
 * lifecycle scope (its handle removes the id again).
 */
package app.comments

import androidx.lifecycle.lifecycleScope
import app.voice.CompanionJsBridge
import app.voice.NativeCommandHandler
import com.garvenix.orgs.ui.companion.SahrawyActivity
import kotlinx.coroutines.launch

class PlayerRunnable(
    val owner: CompanionJsBridge,
    val requestId: String,
    val activity: SahrawyActivity,
    val payload: String,
    val method: String,
) : Runnable {
    override fun run() {
        if (!owner.isReady() || !owner.pendingIds.add(requestId)) return
        activity.lifecycleScope.launch {
            NativeCommandHandler(method, payload, owner, requestId, activity).handle()
        }
    }
}
