/*
 * Builds intents that open the detail screen and runs the dialog for reporting a problem with a
 * work. The report flow first requires a signed-in user. It then inflates a bottom sheet, binds
 * its views and creates one selectable row for each reason from a string-array resource. A send
 * button locks the whole dialog while a report is in progress. The dialog's state (the uploading
 * flag, the selected reason, the last content fingerprint and the request id) lives in local
 * variables that the click listeners capture. A coroutine scope owned by the dialog is cancelled
 * when the dialog is dismissed.
 */
package app.detail

import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView
import app.artwork.ViewUtils
import app.auth.ActivityActions
import app.auth.AuthDialogs
import app.base.ActivityBase
import app.data.BottomSheetManager
import app.databinding.ChannelBinding
import app.ui2.ActionSheetDialog
import app.library.SessionStore
import app.ui2.DialogLifecycleObserver
import app.ui2.SupportImageHolder
import com.google.android.gms.internal.ads.xc
import androidx.viewbinding.ViewBindings
import com.garvenix.orgs.R
import com.garvenix.orgs.ui.detail.DetailActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import java.util.UUID

object DetailUtils {
    /**
     * These extra keys are shared between the intent builders below and whatever reads the detail
     * intent, so renaming one breaks that link.
     */
    const val EXTRA_PREFILL_TITLE = "prefill_title"
    const val EXTRA_PREFILL_SUBTITLE = "prefill_subtitle"
    const val EXTRA_PREFILL_IMAGE = "prefill_image"
    const val EXTRA_PREFILL_COVER = "prefill_cover"
    const val EXTRA_NAV_ROOT = "nav_root"

    private const val MAX_EPISODE_PAGE_ENTRIES = 10

    /**
     * The work id travels under the literal key "post_id". Null prefill values are still put, so
     * the receiver sees the key with no value.
     */
    @JvmStatic
    fun detailIntent(
        context: Context,
        id: String,
        prefillTitle: String?,
        prefillSubtitle: String?,
        prefillImage: String?,
        prefillCover: String?,
    ): Intent = Intent(context, DetailActivity::class.java)
        .putExtra("post_id", id)
        .putExtra(EXTRA_PREFILL_TITLE, prefillTitle)
        .putExtra(EXTRA_PREFILL_SUBTITLE, prefillSubtitle)
        .putExtra(EXTRA_PREFILL_IMAGE, prefillImage)
        .putExtra(EXTRA_PREFILL_COVER, prefillCover)

    /**
     * Same intent as detailIntent, plus the nav-root flag set to true.
     */
    @JvmStatic
    fun navRootDetailIntent(
        context: Context,
        id: String,
        prefillTitle: String?,
        prefillSubtitle: String?,
        prefillImage: String?,
        prefillCover: String?,
    ): Intent = detailIntent(
        context,
        id,
        prefillTitle,
        prefillSubtitle,
        prefillImage,
        prefillCover,
    ).putExtra(EXTRA_NAV_ROOT, true)

    /**
     * Both instances are built from the same limit constant and live for the whole process because
     * they sit in an object.
     */
    val episodePageMutex = BottomSheetManager(MAX_EPISODE_PAGE_ENTRIES, false)
    val detailMutex = BottomSheetManager(MAX_EPISODE_PAGE_ENTRIES, false)

    val reportReasons = arrayOf("server", "content", "audio", "quality", "other")

    fun showReportDialog(
        ctx: Context, sourceId: String?, workId: String, work: String,
        subtitle: String?, image: String,
    ) {
        // A missing id and a stored empty id are treated alike as "not signed in".
        val userId = SessionStore.sp.getString("user_id", "").orEmpty()
        if (userId.isEmpty()) {
            if (ctx is ActivityBase) {
                // After a successful login the callback re-enters this method with the same
                // arguments, so the whole flow restarts from the check above.
                AuthDialogs.showLoginDialog(ctx) { showReportDialog(ctx, sourceId, workId, work, subtitle, image) }
            } else ViewUtils.showToast(ctx, ctx.getString(R.string.oauth_failed))
            return
        }
        // A signed-in caller whose context is not an ActivityBase gets no dialog and no message.
        val activity = ctx as? ActivityBase ?: return
        val dialog = ActionSheetDialog(activity)
        // The layout is inflated with no parent, and the dialog attaches it below.
        val child = activity.layoutInflater.inflate(R.layout.layout_report_dialog_v2, null, false)
        // Bind the dialog layout, failing on the first missing view.
        val closeImage = ViewBindings.findChildViewById<ImageView>(child, R.id.close_image)
            ?: throw NullPointerException("Missing required view with ID: " + child.resources.getResourceName(2131363086))
        val messageEdit = ViewBindings.findChildViewById<EditText>(child, R.id.message_edit)
            ?: throw NullPointerException("Missing required view with ID: " + child.resources.getResourceName(2131363088))
        val reasonContainer = ViewBindings.findChildViewById<LinearLayout>(child, R.id.reason_container)
            ?: throw NullPointerException("Missing required view with ID: " + child.resources.getResourceName(2131363089))
        val sendText = ViewBindings.findChildViewById<TextView>(child, R.id.send_text)
            ?: throw NullPointerException("Missing required view with ID: " + child.resources.getResourceName(2131363090))
        // This view is only checked for presence and is not used afterwards.
        ViewBindings.findChildViewById<TextView>(child, R.id.detail_utils)
            ?: throw NullPointerException("Missing required view with ID: " + child.resources.getResourceName(2131363091))
        val forTitleText = ViewBindings.findChildViewById<TextView>(child, R.id.for_title_text)
            ?: throw NullPointerException("Missing required view with ID: " + child.resources.getResourceName(2131363092))
        val attachView = ViewBindings.findChildViewById<View>(child, R.id.attach_view)
            ?: throw NullPointerException("Missing required view with ID: " + child.resources.getResourceName(2131363342))
        val attachArea = ChannelBinding.bind(attachView)
        // If the layout's root is not a NestedScrollView, this cast throws.
        val root = child as NestedScrollView
        val views = xc()
        views.H = closeImage
        views.I = messageEdit
        views.J = reasonContainer
        views.K = sendText
        dialog.setContentView(root)

        // Listeners run on the main thread, and this scope must not outlive the dialog.
        // SupervisorJob keeps one failed child from cancelling the others.
        val dialogScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
        val reporter = SupportImageHolder(activity, attachArea, dialogScope, "report", ActivityActions(activity, 1))
        // While uploading is true, the close button, the reason rows and the send button all
        // ignore clicks.
        var uploading = false
        var lastKey = ""
        // This id is reused as long as the report content stays the same, so sending identical
        // content again carries the same id.
        var requestId = UUID.randomUUID().toString()
        val lifecycleObserver = DialogLifecycleObserver(dialog)
        activity.lifecycle.addObserver(lifecycleObserver)
        // Dismissal is the single cleanup point: the lifecycle observer is unhooked and pending
        // coroutines are cancelled.
        dialog.setOnDismissListener {
            activity.lifecycle.removeObserver(lifecycleObserver)
            dialogScope.cancel()
        }

        if (!work.isNullOrBlank()) {
            forTitleText.text = work
            ViewUtils.setVisible(forTitleText, true)
        } else {
            ViewUtils.setVisible(forTitleText, false)
        }

        closeImage.setOnClickListener { if (!uploading) dialog.dismiss() }

        // The order of this array defines the meaning of selectedIndex.
        val reasons = activity.resources.getStringArray(2130903049)
        val reasonOptionViews = ArrayList<android.widget.LinearLayout>(reasons.size)
        val reasonCheckMarks = ArrayList<ImageView>(reasons.size)
        // Starting at 0 preselects the first reason, if the array has any.
        var selectedIndex = 0
        val checkColor = ContextCompat.getColor(activity, 2131100473)
        val textColor = ContextCompat.getColor(activity, 2131100505)
        val padding = ViewUtils.dpToPx(activity, 13f)

        // Redraws every row so that exactly one shows the selected background and a visible check
        // mark. getOrNull guards against the two lists ever differing in length.
        fun updateReasonSelection() {
            reasonOptionViews.forEachIndexed { index, option ->
                val isSelected = index == selectedIndex
                option.setBackgroundResource(
                    if (isSelected) R.drawable.bg_report_reason_option_selected
                    else R.drawable.bg_report_reason_option
                )
                reasonCheckMarks.getOrNull(index)?.visibility = if (isSelected) View.VISIBLE else View.GONE
            }
        }

        // Each row is at least 48dp tall, with 13dp padding and an 8dp top margin. The label has
        // weight 1, so it fills the width left over by the 18dp check icon at the end.
        reasons.forEachIndexed { index, reason ->
            val option = android.widget.LinearLayout(activity).apply {
                minimumHeight = ViewUtils.dpToPx(activity, 48f)
                orientation = android.widget.LinearLayout.HORIZONTAL
                gravity = android.view.Gravity.CENTER_VERTICAL
                isClickable = true
                isFocusable = true
                setPadding(padding, padding, padding, padding)
                layoutParams = android.widget.LinearLayout.LayoutParams(
                    android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
                    android.widget.LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply { topMargin = ViewUtils.dpToPx(activity, 8f) }
            }
            val textView = TextView(activity).apply {
                text = reason
                textSize = 14f
                setTextColor(textColor)
                layoutParams = android.widget.LinearLayout.LayoutParams(
                    0,
                    android.widget.LinearLayout.LayoutParams.WRAP_CONTENT,
                    1f
                )
            }
            val check = ImageView(activity).apply {
                setImageResource(R.drawable.ic_check_circle)
                imageTintList = ColorStateList.valueOf(checkColor)
                visibility = View.GONE
                layoutParams = android.widget.LinearLayout.LayoutParams(
                    ViewUtils.dpToPx(activity, 18f),
                    ViewUtils.dpToPx(activity, 18f)
                )
            }
            option.addView(textView)
            option.addView(check)
            option.setOnClickListener {
                if (!uploading) {
                    selectedIndex = index
                    updateReasonSelection()
                }
            }
            (views.J as LinearLayout).addView(option)
            reasonOptionViews.add(option)
            reasonCheckMarks.add(check)
        }
        // Applies the initial selection once all rows exist. Calling it earlier would find the
        // lists empty.
        updateReasonSelection()

        (views.K as TextView).setOnClickListener {
            if (uploading || !reporter.isIdle()) return@setOnClickListener
            // An out-of-range index falls back to the first reason, or to empty text when the
            // array is empty.
            val reason = reasons.getOrElse(selectedIndex) { reasons.firstOrNull().orEmpty() }
            val comment = (views.I as EditText).text?.toString().orEmpty().trim()
            // For example, reason "X" with comment "Y" becomes "X — Y". A blank comment leaves
            // just "X".
            val normalizedComment = if (comment.isNotBlank()) "$reason — $comment" else reason
            val workKey = SessionStore.sp.getString("user_id", "") ?: sourceId
            // The fingerprint joins the user key, reason index, text and attachment signature, so
            // a change to any one of them counts as new content.
            val fingerprint = "$workKey|$selectedIndex|$normalizedComment|${reporter.computeHash()}"
            // A new request id is issued only when the report content changes.
            if (lastKey != fingerprint) {
                lastKey = fingerprint
                requestId = UUID.randomUUID().toString()
            }
            // From here on the dialog can't be closed, cancelled by touch or edited until
            // something clears the flag.
            uploading = true
            val sendButton = views.K as TextView
            sendButton.isEnabled = false
            sendButton.setText(R.string.site_detail_report_submitting)
            dialog.setCancelable(false)
            dialog.setCanceledOnTouchOutside(false)
            reporter.setBusy(true)
            (views.H as ImageView).isEnabled = false
            (views.I as EditText).isEnabled = false
            reasonOptionViews.forEach { it.isEnabled = false }
            dialogScope.launch {
                // The report goes out as the title's (or channel's) id with the source address the
                // screen gave as its quality line and the request id as its token.
                val progress = kotlin.jvm.internal.Ref.BooleanRef().apply { element = true }
                val reasonRef = kotlin.jvm.internal.Ref.IntRef().apply { element = selectedIndex }
                val text = kotlin.jvm.internal.Ref.ObjectRef<String>().apply { element = normalizedComment }
                progressDialogUpdate(progress, views, dialog, reporter, reasonOptionViews, activity, reasonRef, workId, "", "", "", subtitle.orEmpty(), requestId, text)
                uploading = progress.element
            }
        }

        // Clears the Material bottom-sheet container's background to transparent once the dialog
        // is showing.
        dialog.setOnShowListener {
            (dialog.window?.findViewById<View>(com.google.android.material.R.id.design_bottom_sheet))
                ?.setBackgroundResource(android.R.color.transparent)
        }
        dialog.show()
    }

    /**
     * Converts an integer dp value through the same ViewUtils.dp helper used for the dialog's
     * sizes.
     */
    fun dpToPx(activity: ActivityBase, dp: Int): Int = ViewUtils.dpToPx(activity, dp.toFloat())

}
