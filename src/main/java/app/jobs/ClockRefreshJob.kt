/*
 * Runs a repeating loop on a MainActivity that reapplies panel settings to the clock label. While
 * the home fragment is offline, the loop also pushes that fragment's cached sections back into its
 * adapter. Settings are reread on every pass, so a change shows within one interval.
 */
package app.jobs

import android.view.View
import app.home.HomeFragment
import app.companion.PanelSettings
import app.library.LocalizedStrings
import com.garvenix.orgs.R
import com.garvenix.orgs.data.model.CataloguePresentation
import com.garvenix.orgs.ui.MainActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

class ClockRefreshJob(private val activity: MainActivity) {

    // Every 30 seconds: refresh the clock label and resubmit the home sections.
    suspend fun run(cs: CoroutineScope) {
        while (cs.isActive) {
            val cfg = PanelSettings.refreshSettings()
            // Skips the label while the activity is finishing or before its binding is set.
            if (!activity.isFinishing && activity.hasBinding()) {
                activity.clockText?.apply {
                    text = LocalizedStrings.getString(R.string.clock_prefix_format, CataloguePresentation.label(cfg.name))
                    // Shown only when both available and drawer are true.
                    visibility = if (cfg.available && cfg.drawer) View.VISIBLE else View.GONE
                }
            }
            val homeFragment = activity.supportFragmentManager.findFragmentByTag("f0") as? HomeFragment
            // Resubmits only for a bound home fragment that is offline and already holds sections.
            if (homeFragment?.binding != null && homeFragment.isOffline() && homeFragment.sections.isNotEmpty()) {
                homeFragment.sectionAdapter.setSections(homeFragment.buildSections(homeFragment.sections))
            }
            delay(30000L)
            if (!cs.isActive) return
        }
    }
}

// True once the activity's lateinit binding has been set.
private fun MainActivity.hasBinding(): Boolean = try {
    binding
    true
} catch (e: UninitializedPropertyAccessException) {
    false
}
