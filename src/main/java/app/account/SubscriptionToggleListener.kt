/*
 * Handles checked-state changes for four unrelated toggles, chosen by kind. Each branch casts
 * target to the type it needs, so a mismatched kind and target fails at the first change.
 * Kind 1 (material Chip's internal checked-state relay to its ChipGroup) is removed: no file builds it.
 */
package app.account

import android.widget.CompoundButton
import androidx.lifecycle.lifecycleScope
import app.artwork.ViewUtils
import app.library.HistorySync
import app.library.SessionStore
import app.ui.ActivityBase
import com.google.android.gms.internal.ads.Am
import com.garvenix.orgs.R
import com.garvenix.orgs.ui.account.SubscriptionActivity
import kotlinx.coroutines.launch

class SubscriptionToggleListener(private val kind: Int, private val target: Any) : CompoundButton.OnCheckedChangeListener {

    override fun onCheckedChanged(button: CompoundButton, checked: Boolean) {
        when (kind) {
            0 -> {
                val activity = target as SubscriptionActivity
                // While the activity is busy, the change is ignored and no tier update is
                // launched. The switch keeps its new checked state regardless.
                if (!activity.busy) {
                    activity.lifecycleScope.launch {
                        activity.applyTier(checked)
                }
            }
            }
            2 -> {
                // When H is false, the history policy is rewritten with the current policy id and
                // the new checked value.
                if (!(target as Am).H) {
                    HistorySync.setPolicy(HistorySync.getPolicy().retentionDays, checked)
                }
            }
            else -> {
                // A missing key reads as false. Comparing first means that re-setting the stored
                // value writes nothing and shows no toast.
                val stored = SessionStore.sp.getBoolean("autoplay_servers", false)
                if (stored != checked) {
                    SessionStore.sp.edit().putBoolean("autoplay_servers", checked).apply()
                    val activity = target as ActivityBase
                    ViewUtils.showToast(activity, activity.getString(if (checked) R.string.autoplay_servers_on else R.string.autoplay_servers_off))
                }
            }
        }
    }
}
