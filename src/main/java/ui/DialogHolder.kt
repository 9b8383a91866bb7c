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

    private val messageView = TextView(activity)
    private val spinner = ProgressBar(activity)

    val dialog: Dialog = Dialog(activity).apply {
        val padding = (24 * activity.resources.displayMetrics.density).toInt()
        val content = LinearLayout(activity).apply {
            gravity = Gravity.CENTER_VERTICAL
            setPadding(padding, padding, padding, padding)
            addView(spinner)
            addView(messageView)
        }
        messageView.setPadding(padding, 0, 0, 0)
        setContentView(content)
        setCancelable(true)
        setOnCancelListener { onCancel?.invoke() }
    }

    /** Shows the dialog with [text]; a blank text shows the spinner alone. */
    fun show(text: String) {
        messageView.text = text
        if (!dialog.isShowing) dialog.show()
    }

    // The status form SourceSelectionHandler sets while a preparation tries the servers.
    var message: String = ""
    var isLoading = true
    val isClosed: Boolean get() = !dialog.isShowing

    fun refresh() {
        messageView.text = message
        spinner.visibility = if (isLoading) android.view.View.VISIBLE else android.view.View.INVISIBLE
    }
}
