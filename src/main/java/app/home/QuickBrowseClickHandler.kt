/*
 * Handles a Quick Browse button tap. Tab 0 opens it through QuickBrowseActivity.openHomeButton,
 * and any other tab index opens filtered posters from the button's action type and value.
 */
package app.home

import com.garvenix.orgs.data.model.HomeButton
import com.garvenix.orgs.ui.home.QuickBrowseActivity

class QuickBrowseClickHandler(
    private val activity: QuickBrowseActivity,
    private val tabIndex: Int,
) : Function1<HomeButton, Unit> {

    override fun invoke(button: HomeButton) {
        when (tabIndex) {
            0 -> QuickBrowseActivity.openHomeButton(activity, button)
            else -> activity.openFilteredPosters(button.actionType, button.actionValue)
        }
    }
}
