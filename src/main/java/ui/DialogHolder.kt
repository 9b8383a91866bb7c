/*
 * The loader dialog of a running preparation: a spinner with a message. Cancelling it (back or
 * outside) runs onCancel; dismissing it from code does not.
 */
package ui

import android.app.Activity
import android.app.Dialog
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

class DialogHolder(activity: Activity) {
    var onCancel: (() -> Unit)? = null

    private val message = TextView(activity)

    val dialog: Dialog = Dialog(activity).apply {
        val padding = (24 * activity.resources.displayMetrics.density).toInt()
        val content = LinearLayout(activity).apply {
            gravity = Gravity.CENTER_VERTICAL
            setPadding(padding, padding, padding, padding)
            addView(ProgressBar(activity))
            addView(message)
        }
        message.setPadding(padding, 0, 0, 0)
        setContentView(content)
        setCancelable(true)
        setOnCancelListener { onCancel?.invoke() }
    }

    /** Shows the dialog with [text]; a blank text shows the spinner alone. */
    fun show(text: String) {
        message.text = text
        if (!dialog.isShowing) dialog.show()
    }
}
