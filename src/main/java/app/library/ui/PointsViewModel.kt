/*
 * The retry action of My Ratings' error snackbar (MyRatingsRefreshCoroutine builds it with kind
 * 2): it reloads the ratings the way the screen's pull-to-refresh does.
 */
package app.library.ui

import callbacks.ScreenMode
import com.garvenix.orgs.ui.library.MyRatingsActivity

class PointsViewModel(private val activity: MyRatingsActivity, private val kind: Int) : () -> Unit {
    override fun invoke() {
        ScreenMode(20, activity).invoke()
    }
}
