/*
 * Handles the poster viewer's buttons by kind: 0 closes the activity, 1 runs its action, and any
 * other kind starts a save when that is allowed.
 */
package app.ui2

import android.view.View
import androidx.lifecycle.lifecycleScope
import com.garvenix.orgs.ui.common.PosterViewerActivity
import kotlinx.coroutines.launch

class PosterViewerClickListener(private val activity: PosterViewerActivity, private val kind: Int) : View.OnClickListener {
    override fun onClick(view: View) {
        when (kind) {
            0 -> {
                activity.finish()
            }
            1 -> {
                activity.handleAction()
            }
            else -> {
                if (!activity.isExporting && activity.imageLoaded) {
                    if (activity.exportModel.exportState.value !is Stopped) {
                        // The exporting flag is set before the launch so that taps during a
                        // running save are ignored. The save runs in lifecycleScope and is
                        // cancelled with the activity.
                        activity.isExporting = true
                        activity.lifecycleScope.launch { activity.saveAsCoroutine() }
                    }
                }
            }
        }
    }
}
