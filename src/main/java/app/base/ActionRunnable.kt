/*
 * Deferred actions that click handlers post, chosen by kind. Kind 17 is the start-up error
 * screen's retry (CommentClickHandler kind 8): it starts the app's launcher screen again in a
 * fresh task and closes the error screen; the disabled button comes back when the package has no
 * launcher screen to start.
 */
package app.base

import android.app.Activity
import android.content.Intent
import android.view.View

class ActionRunnable(
    private val owner: Any?,
    private val kind: Int,
    private val target: Any?,
) : Runnable {
    override fun run() {
        when (kind) {
            17 -> {
                val activity = owner as Activity
                val launch = activity.packageManager.getLaunchIntentForPackage(activity.packageName)
                if (launch == null) {
                    (target as View).isEnabled = true
                    return
                }
                activity.startActivity(launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
                activity.finish()
            }
        }
    }
}
