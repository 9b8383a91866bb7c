/*
 * A view faded in or out by AnimatorUpdateHandler's last kind, which sets its alpha every frame.
 */
package app.progress

import android.view.View

class ProgressHolder(@JvmField val view: View)
