/*
 * The network policy screen's actions, by kind: 0 shows the policy's new state (the listener the
 * screen registers with the policy), 1 opens the system's network settings, 2 opens the support
 * form from this screen, 3 leaves the app.
 */
package policy

import android.content.ActivityNotFoundException
import android.content.Intent
import android.provider.Settings
import app.support.PreconditionUtils
import com.garvenix.orgs.ui.network.NetworkPolicyActivity

class PolicyListener(private val activity: NetworkPolicyActivity, private val kind: Int) : () -> Unit {
    override fun invoke() {
        when (kind) {
            0 -> activity.runOnUiThread { activity.updateStatus() }
            1 -> try {
                activity.startActivity(Intent(Settings.ACTION_WIRELESS_SETTINGS))
            } catch (e: ActivityNotFoundException) {
                activity.startActivity(Intent(Settings.ACTION_SETTINGS))
            }
            2 -> activity.startActivity(PreconditionUtils.supportIntent(activity))
            else -> activity.finishAffinity()
        }
    }
}
