/*
 * The carry screen's selection hook for ProgressAdapter. Rows read their checked state from
 * activity.selectedIds, and invoking it with an entry starts or extends the selection from that
 * entry, as a long press on the row does.
 */
package app.library.ui

import com.garvenix.orgs.data.Library
import com.garvenix.orgs.ui.library.CarryActivity

class CarryCallback(val activity: CarryActivity) : (Library.Progress) -> Unit {
    override fun invoke(progress: Library.Progress) {
        CarryProgressAction(activity, 1).invoke(progress)
    }
}
