/*
 * What a support screenshot is taken of: the activity on screen and the view whose contents are
 * captured (its window's decor view, or the view the support request was opened from).
 */
package app.capture

import android.app.Activity
import android.view.View

data class CaptureTarget(
    val activity: Activity,
    val view: View,
)
