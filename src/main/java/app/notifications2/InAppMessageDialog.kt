/*
 * Shows an in-app message as a dialog filled from a string map of params and wires its two buttons
 * to DialogButtonListener. onCreate inflates the content and collects the six required child views
 * into a ChannelBinding. It then reads the title, message, image, route and id keys from params to
 * set texts and visibility. The close icon gets listener kind 0 and the action button kind 1, so
 * only the action button routes with the params map.
 */
package app.notifications2

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView
import androidx.core.widget.NestedScrollView
import app.artwork.MediaUtils
import app.binding.ChannelBinding
import app.extractor.ClientFactory
import app.library.LocalizedStrings
import app.ui2.UiUtils
import androidx.viewbinding.ViewBindings
import com.google.android.material.button.MaterialButton
import com.garvenix.orgs.R
import java.util.Locale
import ui.filter.DismissHandler

/**
 * InAppMessageDialog
 *
 * Dialog for an in-app message built from a params map: title, message,
 * optional image, a close icon and an action button that opens the
 * message's route.
 */
class InAppMessageDialog(
    context: Context,
    val params: Map<String, String>,
    @JvmField
    val callback: ClientFactory.InAppMessageCallback,
) : Dialog(context) {

    /**
     * Assigned once in onCreate; reading it before onCreate runs throws
     * UninitializedPropertyAccessException.
     */
    lateinit var binding: ChannelBinding
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        window?.setDimAmount(0.7f)
        // Inflated without a parent; setContentView below attaches the root itself as the dialog
        // content.
        val root = LayoutInflater.from(context).inflate(2131558486, null, false)

        // Finds a required child view, failing like generated view bindings do
        fun requireView(id: Int): View {
            // A null result throws with the resource name of the missing id, so a layout lacking
            // any of the six views fails here in onCreate.
            val found: View? = ViewBindings.findChildViewById(root, id)
            return found
                ?: throw NullPointerException("Missing required view with ID: " + root.resources.getResourceName(id))
        }

        val closeView = requireView(2131362056) as ImageView
        val actionButton = requireView(2131362057) as MaterialButton
        val imageView = requireView(2131362683) as ImageView
        val hintView = requireView(2131363482) as TextView
        val messageView = requireView(2131363483) as TextView
        val titleView = requireView(2131363484) as TextView
        // The inflated root must itself be a NestedScrollView, otherwise this cast throws
        // ClassCastException.
        val scrollView = root as NestedScrollView
        val ivChannel = ChannelBinding()
        ivChannel.closeView = closeView
        ivChannel.actionButton = actionButton
        ivChannel.imageView = imageView
        ivChannel.hintView = hintView
        ivChannel.messageView = messageView
        ivChannel.titleView = titleView
        binding = ivChannel
        setContentView(scrollView)
        setCancelable(true)
        setCanceledOnTouchOutside(true)

        // 🔹 Populate fields
        val title = params["title"]?.takeIf { !it.isBlank() } ?: context.getString(R.string.app_name)
        val message = params["message"] ?: ""
        (binding.titleView as TextView).setText(title)
        (binding.messageView as TextView).setText(message)

        val image = params["image"] ?: ""
        // A blank or missing image URL sets the image view to GONE, so it takes no space.
        val mtNeedString = image.isBlank()
        if (!mtNeedString) {
            MediaUtils.loadThumbnail(binding.imageView as ImageView, image)
            (binding.imageView as ImageView).visibility = View.VISIBLE
        } else {
            (binding.imageView as ImageView).visibility = View.GONE
        }

        // 🔹 Visibility logic for state (episode vs post vs plain)
        val mtLowerCase = params["route_type"].orEmpty().lowercase(Locale.ROOT)
        val episodeId = params["episode_id"] ?: ""
        val seriesPostId = params["series_post_id"] ?: ""
        val isEpisodeType = mtLowerCase == "episode"
        var isEpisodePresent = !episodeId.isBlank()
        // Episode mode is on when route_type equals "episode" in any case or episode_id is
        // non-blank; for example, route_type "Episode" with no episode_id still counts.
        if (!isEpisodeType && !isEpisodePresent) {
            isEpisodePresent = false
        } else {
            isEpisodePresent = true
        }
        val isSeriesPresent = !seriesPostId.isBlank()
        val isPostPresent = !(params["post_id"] ?: "").isBlank()

        if (!isEpisodePresent) {
            (binding.hintView as TextView).visibility = View.GONE
        } else {
            // The hint shows only in episode mode with a non-blank series_post_id or post_id;
            // otherwise it is GONE.
            if (isSeriesPresent || isPostPresent) {
                (binding.hintView as TextView).visibility = View.VISIBLE
                // Its text is replaced only when episode_id itself is present, so an episode
                // chosen by route_type alone keeps the hint's existing text.
                if (!episodeId.isBlank()) {
                    (binding.hintView as TextView).setText(LocalizedStrings.getString(R.string.text_point_alert))
                }
            } else {
                (binding.hintView as TextView).visibility = View.GONE
            }
        }

        // 🔹 Close icon → dismiss
        (binding.closeView as ImageView).setOnClickListener(DialogButtonListener(this, 0))

        // 🔹 Action button → dismiss + route navigation
        (binding.actionButton as MaterialButton).setOnClickListener(DialogButtonListener(this, 1))

        // 🔹 Dismiss listener
        setOnDismissListener(DismissHandler(6, this))
    }
    /**
     * Runs on every show, after onCreate has set the content: the width comes from
     * UiUtils.dialogWidth and the height follows the content.
     */
    override fun onStart() {
        super.onStart()
        window?.let {
            it.setLayout(UiUtils.dialogWidth(context), WindowManager.LayoutParams.WRAP_CONTENT)
        }
    }
}
