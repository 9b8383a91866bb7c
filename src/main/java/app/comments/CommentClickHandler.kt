/*
 * Runs one of several click actions through a single View.OnClickListener, selected by kind. The
 * three untyped fields are cast on each click to whatever that branch needs, so a listener only
 * works when built with the matching kind and argument types. The branches cover player volume,
 * filter option picks, comment replies, mention insertion, a bottom sheet of options for a
 * comment, access-gated clicks, download item clicks, and startup and update buttons. The largest
 * branch builds that comment sheet by hand and passes its views, chosen row and a cancellable
 * scope to CommentReportSubmitListener for the submit step.
 */
package app.comments

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.Job
import androidx.media3.exoplayer.ExoPlayer
import android.app.Dialog
import android.content.Context
import android.content.res.ColorStateList
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.widget.NestedScrollView
import com.garvenix.orgs.data.model.ChannelDirectoryFilters
import com.garvenix.orgs.data.model.Comment
import com.garvenix.orgs.data.model.CommunityReference
import com.garvenix.orgs.data.model.NameBadge
import com.garvenix.orgs.ui.detail.DetailActivity
import com.garvenix.orgs.ui.support.StartupErrorActivity
import app.artwork.ViewUtils
import app.diagnostics.CallbackDispatcher
import app.base.ActionRunnable
import app.base.ActivityScope
import app.jobs.BaseActivity
import androidx.core.content.ContextCompat
import app.base.ViewTagTarget
import app.comments2.CommentReportSubmitListener
import app.comments2.CommentAdapter
import app.comments2.clearReply
import app.comments2.CommentViewHolder
import app.comments2.Trigger as MentionQuery
import app.comments2.TabSelectionListener
import app.databinding.CommentInputBinding
import app.databinding.DetailScreenBinding
import app.databinding.ConstraintBinding
import app.detail2.hideKeyboardAndShow
import app.download.DownloadItem
import app.download2.DownloadsAdapter
import app.download2.Item
import ui.filter.DismissHandler
import app.ui2.BadgeBinder
import app.jobs.DismissClickListener
import app.library.ActionButton
import app.library.UpdateGate
import app.mention.MentionSuggestions
import app.sheets.AccessCheck
import app.sheets.SheetShowHandler
import app.ui2.ActionSheetDialog
import kotlin.jvm.internal.Ref
import com.garvenix.orgs.R

/**
 * A wrong kind, or fields of the wrong type, make onClick fail with a ClassCastException when
 * clicked.
 */
class CommentClickHandler(val owner: Any?, val target: Any?, val item: Any?, val kind: Int) : View.OnClickListener {

    /**
     * Kind 9 falls through to the else branch, which shows a toast with the button's text and may
     * close the dialog.
     */
    constructor(context: Context, button: ActionButton, dialog: Dialog) : this(context, button, dialog, 9)

    override fun onClick(view: View) {
        when (kind) {
            0 -> {
                // Toggles the player between muted and full volume
                val player = owner as ExoPlayer
                player.volume = if (player.volume > 0.0f) 0.0f else 1.0f
                // After the toggle, the overlay is refreshed with the player binding so the UI
                // reflects the new state.
                val binding = item as ConstraintBinding
                (target as PlayerDialog).updateVolumeIcon(binding)
            }
            // The sheet is dismissed before the chosen option's value goes to the callback.
            1 -> {
                (owner as ActionSheetDialog).dismiss()
                val value = (item as ChannelDirectoryFilters.Option).value
                (target as Function1<Any?, Any?>).invoke(value)
            }
            2 -> {
                val onReply = (owner as CommentAdapter).onReply
                val text = (item as CommentViewHolder).binding.editText.text
                val s: String? = text?.toString()
                // Empty or missing input reaches onReply as an empty string rather than null.
                val sequence: CharSequence = s ?: ""
                onReply.invoke(target as Comment, sequence)
            }
            3 -> {
                val mentionSuggestions = owner as MentionSuggestions
                val query = mentionSuggestions.currentQuery()
                val clicked = target as MentionQuery
                // A suggestion is only inserted if its query is still the current one; a click on
                // a stale popup does nothing.
                if (query == clicked) {
                    val type = clicked.kind
                    val selectedWorks = mentionSuggestions.selectedWorks
                    val reference = item as CommunityReference
                    // At most three different works can be mentioned
                    if (type == "works" && selectedWorks.none { it.id == reference.id } && selectedWorks.size >= 3) {
                        // The toast is shown and the method returns before the text is touched;
                        // re-picking a work that is already selected still goes through even at
                        // three.
                        val activity = mentionSuggestions.activity
                        ViewUtils.showToast(activity, activity.getString(R.string.comment_click_handler_toast))
                        return
                    }
                    val username: String?
                    val prefix: String
                    // Users are inserted as "@" plus username and anything else as "#" plus title,
                    // for example "@ann " or "#Title ".
                    if (type == "users") {
                        username = reference.username
                        prefix = "@"
                    } else {
                        username = reference.title
                        prefix = "#"
                    }
                    val mention = "$prefix$username "
                    // The trailing space stays in the text but is trimmed from the recorded
                    // mention.
                    mentionSuggestions.insertedMentions.add(mention.trimEnd())
                    mentionSuggestions.pendingQuery = null
                    mentionSuggestions.generation++
                    val searchJob = mentionSuggestions.searchJob as Job?
                    searchJob?.cancel()
                    // Replaces the typed query with the picked mention
                    val input = mentionSuggestions.binding.input
                    val text = input.text
                    val start = clicked.start
                    // The range from the query's start to its end is replaced with the mention.
                    text?.replace(start, clicked.end, mention)
                    // The caret goes right after the mention and is clamped to the text length;
                    // for example, start 4 with "@ann " gives 9, but with only 8 characters it
                    // goes to 8.
                    val cursor = mention.length + start
                    val text1: CharSequence? = input.text
                    val length = text1?.length ?: 0
                    input.setSelection(if (cursor > length) length else cursor)
                    // The work is added after the text edit, and only once per id, so the
                    // three-work count stays right.
                    if (type == "works" && selectedWorks.none { it.id == reference.id }) {
                        selectedWorks.add(reference)
                    }
                    // The selection is updated and the popup hidden only after the text and the
                    // work list are both final.
                    mentionSuggestions.updateSelection()
                    mentionSuggestions.hidePopup()
                }
            }
            4 -> {
                val commentRef = owner as Ref.ObjectRef<Comment?>
                val comment = commentRef.element
                // With no comment held in the ref, the click does nothing.
                if (comment != null) {
                    clearReply(commentRef, item as CommentInputBinding)
                    val activity = target as BaseActivity
                    // Bottom sheet showing the comment with a list of selectable options
                    val dialog = ActionSheetDialog(activity)
                    val view1 = activity.layoutInflater.inflate(2131558661, null, false)

                    // A view missing from the inflated layout stops the build with an exception
                    // that names the resource.
                    fun missing(id: Int): Nothing = throw NullPointerException(
                        "Missing required view with ID: " + view1.resources.getResourceName(id)
                    )

                    val sheetClose = view1.findViewById<ImageView>(2131362074) ?: missing(2131362074)
                    val submitButton = view1.findViewById<TextView>(2131362133) ?: missing(2131362133)
                    val detailsInput = view1.findViewById<EditText>(2131362326) ?: missing(2131362326)
                    val commentSheetAvatar = view1.findViewById<TextView>(2131363031) ?: missing(2131363031)
                    val commentSheetUsername = view1.findViewById<TextView>(2131363032) ?: missing(2131363032)
                    val commentSheetContent = view1.findViewById<TextView>(2131363033) ?: missing(2131363033)
                    val commentSheetActions = view1.findViewById<LinearLayout>(2131363075) ?: missing(2131363075)
                    // These two views are only checked to exist; they are not passed on.
                    view1.findViewById<TextView>(2131363305) ?: missing(2131363305)
                    view1.findViewById<TextView>(2131363412) ?: missing(2131363412)

                    // The root must be a NestedScrollView, since it is both the sheet content and
                    // the first view given to ActivityScope.
                    val root = view1 as NestedScrollView
                    val sheet = ActivityScope(
                        root,
                        sheetClose,
                        submitButton,
                        detailsInput,
                        commentSheetAvatar,
                        commentSheetUsername,
                        commentSheetContent,
                        commentSheetActions
                    )
                    dialog.setContentView(root)
                    // The close icon dismisses the sheet, which also fires the dismiss handler set
                    // below.
                    sheetClose.setOnClickListener(DismissClickListener(dialog, 5))

                    val fallbackName = activity.getString(2131886716)
                    val user = comment.user
                    // A blank user name falls back to the same string for both the avatar initial
                    // and the shown name.
                    ViewUtils.bindAvatarPlaceholder(commentSheetAvatar, if (user.isBlank()) fallbackName else user)
                    val user1 = comment.user
                    commentSheetUsername.text = if (!user1.isBlank()) user1 else fallbackName
                    val nameBadge: NameBadge? = comment.name_badge
                    BadgeBinder.bindBadge(commentSheetUsername, nameBadge, nameBadge?.let { CallbackDispatcher(16, it) })
                    commentSheetContent.text = comment.content

                    // One selectable row is built for each string in this array, and the text of
                    // each row is that string.
                    val actions = activity.resources.getStringArray(2130903043)
                    val tabRows = ArrayList<LinearLayout>(actions.size)
                    val tabIndicators = ArrayList<ImageView>(actions.size)
                    // IntRef starts at 0, so the first row is selected when the sheet opens.
                    val selectedIndex = Ref.IntRef()
                    val colorOnSurface = ContextCompat.getColor(activity, R.color.accent_color)
                    val colorPrimary = ContextCompat.getColor(activity, R.color.text_color)
                    val padding = ViewUtils.dpToPx(activity, 13.0f)
                    var tabIndex = 0
                    // tabIndex gives each row's listener its own fixed position, while all
                    // listeners share selectedIndex and both lists.
                    actions.forEach { action ->
                        val row = LinearLayout(activity).apply {
                            orientation = LinearLayout.HORIZONTAL
                            gravity = Gravity.CENTER_VERTICAL
                            isClickable = true
                            isFocusable = true
                            setPadding(padding, padding, padding, padding)
                            layoutParams = LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.MATCH_PARENT,
                                LinearLayout.LayoutParams.WRAP_CONTENT
                            ).apply { topMargin = ViewUtils.dpToPx(activity, 8.0f) }
                        }

                        val label = TextView(activity).apply {
                            text = action
                            textSize = 14f
                            setTextColor(colorPrimary)
                            layoutParams = LinearLayout.LayoutParams(
                                0,
                                LinearLayout.LayoutParams.WRAP_CONTENT,
                                1f
                            )
                        }

                        // The indicator starts hidden and shows only on the selected row.
                        val indicator = ImageView(activity).apply {
                            setImageResource(2131231220)
                            imageTintList = ColorStateList.valueOf(colorOnSurface)
                            visibility = View.GONE
                            layoutParams = LinearLayout.LayoutParams(
                                ViewUtils.dpToPx(activity, 18.0f),
                                ViewUtils.dpToPx(activity, 18.0f)
                            )
                        }

                        row.addView(label)
                        row.addView(indicator)
                        // The lists are still filling when the listener is created, but they hold
                        // every row by the time any row can be clicked.
                        row.setOnClickListener(
                            TabSelectionListener(selectedIndex, tabIndex, tabRows, tabIndicators, 0)
                        )
                        // Rows are added to the sheet, tabRows and tabIndicators in the same
                        // order, so one index refers to the same row in each.
                        sheet.optionsContainer.addView(row)
                        tabRows.add(row)
                        tabIndicators.add(indicator)
                        tabIndex++
                    }

                    // The first styling pass is done here for the initial choice; with three
                    // actions, row 0 gets the selected background and a visible indicator.
                    val selected = selectedIndex.element
                    for (index in tabRows.indices) {
                        tabRows[index].setBackgroundResource(
                            if (index == selected) 2131230986 else 2131230985
                        )
                        tabIndicators[index].visibility = if (index == selected) View.VISIBLE else View.GONE
                    }

                    // Scope for the sheet's work, cancelled when the sheet is dismissed
                    val job = SupervisorJob()
                    val scope = CoroutineScope(job + Dispatchers.Main.immediate)
                    val flag = Ref.BooleanRef()
                    // The submit listener gets the shared selection ref, the action labels, the
                    // sheet views, the scope, the dialog and the comment, so it can act on
                    // whichever row is chosen.
                    val clickListener = CommentReportSubmitListener(
                        flag,
                        actions,
                        selectedIndex,
                        sheet,
                        scope,
                        activity,
                        dialog,
                        comment
                    )
                    sheet.submitButton.setOnClickListener(clickListener)
                    dialog.setOnDismissListener(DismissHandler(2, scope))
                    // Listeners are set before show(), so none of the show or dismiss events are
                    // missed.
                    dialog.setOnShowListener(SheetShowHandler(4, dialog))
                    dialog.show()
                }
            }
            5 -> {
                // A blocked context gets state 3 shown on the target instead; otherwise the click
                // is passed on to the item view.
                if (AccessCheck.isBlocked(owner as Context)) {
                    (target as ViewTagTarget).show(3)
                } else {
                    (item as View).performClick()
                }
            }
            6 -> {
                val adapter = owner as DownloadsAdapter
                // In selection mode a tap toggles the item's id; otherwise the item goes to the
                // adapter's click callback.
                if (adapter.selectMode) {
                    adapter.toggleSelection((target as DownloadItem).id)
                } else {
                    adapter.onItemClick?.invoke("item", target as DownloadItem)
                }
            }
            // All the work is delegated to hideKeyboardAndShow with the activity, sheet and
            // screen binding.
            7 -> hideKeyboardAndShow(
                owner as DetailActivity,
                target as ActionSheetDialog,
                item as DetailScreenBinding
            )
            8 -> {
                val button = owner as Button
                // The button is disabled before the action is posted, so later taps on it are
                // ignored.
                button.isEnabled = false
                val activity = item as StartupErrorActivity
                (target as LinearLayout).post(ActionRunnable(activity, 17, button))
            }
            else -> {
                val button = target as ActionButton
                ViewUtils.showToast(owner as Context, button.label)
                // A mandatory update keeps the dialog open after the toast; otherwise the dialog
                // is dismissed.
                if (!UpdateGate.isMandatory) {
                    (item as Dialog).dismiss()
                }
            }
        }
    }
}
