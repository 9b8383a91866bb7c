/*
 * The network policy screen's back handling (kind 0): back does not uncover the blocked app, it
 * leaves the app, as the screen's exit button does.
 */
package policy

import androidx.activity.OnBackPressedCallback
import com.garvenix.orgs.ui.network.NetworkPolicyActivity

class ResultListener(private val activity: NetworkPolicyActivity, private val kind: Int) : OnBackPressedCallback(true) {
    override fun handleOnBackPressed() {
        activity.finishAffinity()
    }
}
