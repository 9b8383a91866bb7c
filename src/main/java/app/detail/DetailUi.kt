/*
 * The detail screen's sheet managers: each shows at most one sheet of its kind at a time (a second tap
 * while the season or schedule sheet is up builds nothing) and closes it when its activity is destroyed.
 */
package app.detail

import android.app.Activity
import android.app.Dialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner

object DetailUi {
    val seasonSheetManager = SheetManager()
    val scheduleSheetManager = SheetManager()

    class SheetManager {
        private var sheet: Dialog? = null
        private var owner: Activity? = null

        fun isShowing(activity: Activity): Boolean = owner === activity && sheet?.isShowing == true

        fun register(onOwnerGone: (Dialog) -> Unit, sheet: Dialog, activity: AppCompatActivity) {
            this.sheet = sheet
            owner = activity
            activity.lifecycle.addObserver(object : DefaultLifecycleObserver {
                override fun onDestroy(lifecycleOwner: LifecycleOwner) {
                    onOwnerGone(sheet)
                    if (this@SheetManager.sheet === sheet) {
                        this@SheetManager.sheet = null
                        owner = null
                    }
                }
            })
        }

        fun show(sheet: Dialog) {
            sheet.show()
        }
    }
}
