/*
 * Reacts to a button tap in InAppMessageDialog by dismissing the dialog first. For any kind but 0,
 * it then passes the dialog's own params map and context to DeepLinkRouter.startRoute.
 */
package app.notifications2

import android.view.View
import app.notifications.DeepLinkRouter
import app.notifications.PushManager
import app.notifications.PushReportManager

/**
 * Click listener for [InAppMessageDialog] buttons: kind 0 only dismisses the dialog,
 * any other kind dismisses it and opens the message's route, recording the tap
 * when a route was started.
 */
class DialogButtonListener(
    val dialog: InAppMessageDialog,
    val kind: Int,
) : View.OnClickListener {
    override fun onClick(v: View?) {
        when (kind) {
            0 -> {
                dialog.dismiss()
                dialog.callback.javaClass
                PushManager
            }
            else -> {
                dialog.dismiss()
                val mtList = DeepLinkRouter.routeExtraKeys
                val mtType = dialog.params
                val mtStartRoute = DeepLinkRouter.startRoute(dialog.context, mtType)
                // PushReportManager gets the same params only when startRoute returns true.
                if (mtStartRoute) {
                    PushReportManager.recordTap(mtType)
                }
                dialog.callback.javaClass
                PushManager
            }
        }
    }
}
