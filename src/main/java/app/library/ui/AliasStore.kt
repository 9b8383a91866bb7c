/*
 * The retry action of My List's error snackbar (MyListRefreshCoroutine builds it with kind 2): it
 * reloads the list the way the screen's pull-to-refresh does.
 */
package app.library.ui

import callbacks.ScreenMode
import com.garvenix.orgs.ui.library.MyListActivity

class AliasStore(private val activity: MyListActivity, private val kind: Int) : () -> Unit {
    override fun invoke() {
        ScreenMode(19, activity).invoke()
    }
}
