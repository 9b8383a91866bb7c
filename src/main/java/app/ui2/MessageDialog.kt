/*
 * Builds a transparent, dimmed, cancelable dialog around an inflated scroll layout, once, at
 * construction. Callers set the text through show, which stores the message, refreshes the title
 * and message views through updateMessageText, and then shows the dialog if it is hidden. isError
 * picks the title, so it must be set before show. A finishing or destroyed activity, or a set
 * isDismissing, makes show do nothing.
 */
package app.ui2

import android.app.Activity
import android.app.Dialog
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ScrollView
import android.widget.TextView
import app.databinding.MessageDialogBinding as RequestHeaders
import app.ui.handlers.ClickHandler
import com.garvenix.orgs.R

class MessageDialog(val activity: Activity) {

    val binding: RequestHeaders

    val dialog: Dialog
    var message: String = ""
    var isError: Boolean = false
    /**
     * Volatile so a write from another thread is seen by show's guard.
     */
    @JvmField
    @Volatile var isDismissing: Boolean = false
    @JvmField
    var dialogJob: (() -> Any?)? = null

    init {
        val root = activity.layoutInflater.inflate(2131558488, null, false)
        val icon = root.findViewById<ImageView>(R.id.icon_2)
            ?: throw NullPointerException("Missing required view with ID: " + root.resources.getResourceName(2131363024))
        val messageView = root.findViewById<TextView>(R.id.message_view)
            ?: throw NullPointerException("Missing required view with ID: " + root.resources.getResourceName(2131363025))
        val titleView = root.findViewById<TextView>(R.id.title_view_4)
            ?: throw NullPointerException("Missing required view with ID: " + root.resources.getResourceName(2131363029))
        val scrollView = root as ScrollView
        binding = RequestHeaders(scrollView, icon, messageView, titleView)

        dialog = Dialog(activity)

        // Full width, with height wrapping the content.
        dialog.setContentView(scrollView, ViewGroup.LayoutParams(-1, -2))

        dialog.window?.setBackgroundDrawable(ColorDrawable(0))
        // Flag 2 is FLAG_DIM_BEHIND, which lets setDimAmount take effect.
        dialog.window?.addFlags(2)
        dialog.window?.setDimAmount(0.55f)
        // Outside touches cannot close it, but back still can, and then CancelCallback runs.
        dialog.setCanceledOnTouchOutside(false)
        dialog.setOnCancelListener(CancelCallback(this))
        dialog.setCancelable(true)

        icon.setOnClickListener(ClickHandler(13, this))
    }

    fun updateMessageText() {
        val displayMessage = message.trim()

        // Title depends on whether an error is shown
        val titleRes = if (isError) 2131887140 else 2131887178
        (binding.title as TextView).setText(titleRes)

        // Only show message if non-empty
        (binding.message as TextView).setText(displayMessage)
        (binding.message as TextView).visibility = if (displayMessage.isEmpty()) View.GONE else View.VISIBLE
    }


    fun show(serverName: String) {
        if (isDismissing ||
            activity.isFinishing ||
            activity.isDestroyed
        ) return

        message = serverName
        updateMessageText()

        // The width is set only on the first show of a hidden dialog; a visible dialog just gets
        // new text.
        if (!dialog.isShowing) {
            dialog.show()

            val displayMetrics = activity.resources.displayMetrics

            // Screen width in pixels
            val screenWidth = displayMetrics.widthPixels

            // Horizontal inset in dp
            val paddingInDp = 24

            // Convert dp to pixels
            val density = displayMetrics.density
            // The 24 dp are subtracted once in total, e.g. at density 2.75 this is 66 px, so a
            // 1080 px screen gives 1014 px.
            val paddingInPx = (paddingInDp * density).toInt()

            // Width = screen width - inset
            val width = screenWidth - paddingInPx

            dialog.window?.setLayout(
                width,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
        }
    }
}
