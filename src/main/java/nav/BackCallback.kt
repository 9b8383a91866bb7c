/*
 * Back presses handed to the screen's own back navigation.
 */
package nav

import androidx.activity.OnBackPressedCallback
import com.garvenix.orgs.ui.detail.DetailActivity

class BackCallback(private val activity: DetailActivity, private val kind: Int) : OnBackPressedCallback(true) {
    override fun handleOnBackPressed() = activity.handleBackNavigation()
}
