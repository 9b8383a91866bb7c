/*
 * The retry of StartupErrorActivity: it clears the recorded start-up failure and starts the app's
 * launcher screen again in a fresh task. The button stays disabled while the restart is under way,
 * and comes back when the package has no launcher screen to start.
 */
package com.garvenix.orgs.ui.support

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import com.garvenix.orgs.GarveNixApp

object AppMaintenance {
    fun retry(button: View, root: ViewGroup, activity: Activity) {
        button.isEnabled = false
        val launch = activity.packageManager.getLaunchIntentForPackage(activity.packageName)
        if (launch == null) {
            button.isEnabled = true
            return
        }
        (activity.application as? GarveNixApp)?.startupFailure = null
        root.isEnabled = false
        activity.startActivity(launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
        activity.finish()
    }
}
