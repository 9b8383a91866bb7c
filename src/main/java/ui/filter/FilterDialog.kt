/*
 * Shows a bottom-anchored dialog listing Choice entries with a search field, optional apply
 * controls and a close button. The constructor inflates the layout and binds its views into a
 * ConstraintBinding, and fails at once if any required view is absent. show() then wires the
 * views, attaches the adapter, text watcher and listeners, and sizes the window. selectionState
 * tracks which ids are picked, seeded from the ids passed in, and currentChoices holds the list
 * being displayed. Only show() calls setContentView, so the bound views are not on screen until it
 * runs.
 */
package ui.filter

import android.app.Dialog
import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import app.account.MultiTypeAdapter
import app.account.ProfileTextWatcher
import app.artwork.ViewUtils
import app.databinding.ConstraintBinding
import androidx.viewbinding.ViewBindings
import com.garvenix.orgs.R
import com.garvenix.orgs.ui.common.FocusSafeRecyclerView

/** Bottom dialog with a searchable list of choices. */
class FilterDialog(
  context: Context,
  fragment: FilterFragment,
  val title: String,
  val choices: ArrayList<Choice>,
  selectedIds: Set<String>,
  val showActions: Boolean,
  val onPick: ChoiceCallback,
) : Dialog(context, R.style.Theme_App_BottomDialog) {

  val binding: ConstraintBinding = run {
    // Reuses the fragment's cached inflater when there is one; otherwise it creates one and stores
    // it back on the fragment, so later dialogs skip that step.
    val inflater = fragment.layoutInflater
    // Inflated with a null parent and attachToRoot false, so the root has no parent until show()
    // hands it to the dialog through setContentView.
    val rootView = inflater.inflate(R.layout.constraint, null, false)

    // Each required view is looked up in turn; the first missing one is reported.
    var missingId = R.id.apply
    val closeButton = ViewBindings.findChildViewById<ImageButton>(rootView, R.id.apply)
    if (closeButton != null) {
      missingId = R.id.clear
      val clearLabel = ViewBindings.findChildViewById<TextView>(rootView, R.id.clear)
      if (clearLabel != null) {
        missingId = R.id.constrainButton
        val list = ViewBindings.findChildViewById<FocusSafeRecyclerView>(rootView, R.id.constrainButton)
        if (list != null) {
          missingId = R.id.filter
          val filterInput = ViewBindings.findChildViewById<EditText>(rootView, R.id.filter)
          if (filterInput != null) {
            missingId = R.id.filterPanel
            if (ViewBindings.findChildViewById<LinearLayout>(rootView, R.id.filterPanel) != null) {
              missingId = R.id.secondaryLabel
              val secondaryLabel = ViewBindings.findChildViewById<TextView>(rootView, R.id.secondaryLabel)
              if (secondaryLabel != null) {
                missingId = R.id.title
                val titleLabel = ViewBindings.findChildViewById<TextView>(rootView, R.id.title)
                if (titleLabel != null) {
                  missingId = R.id.toolbarTitle
                  val toolbarTitle = ViewBindings.findChildViewById<TextView>(rootView, R.id.toolbarTitle)
                  if (toolbarTitle != null) {
                    // Reached only when every lookup succeeds; the filterPanel view must exist but
                    // is not kept in the binding.
                    return@run ConstraintBinding(
                      rootView as LinearLayout,
                      closeButton,
                      clearLabel,
                      list,
                      filterInput,
                      secondaryLabel,
                      titleLabel,
                      toolbarTitle,
                    )
                  }
                }
              }
            }
          }
        }
      }
    }
    throw NullPointerException("Missing required view with ID: " + rootView.resources.getResourceName(missingId))
  }

  /**
   * multiSelect follows showActions, so the apply controls appear only in multi-select mode.
   * toMutableSet makes a new set, so later selection changes do not alter the caller's
   * selectedIds.
   */
  val selectionState: SelectionState = SelectionState().also {
    it.multiSelect = showActions
    it.selectedIds = selectedIds.toMutableSet()
  }

  /**
   * Starts as the full choices list; show() checks whether it is empty to decide if the empty
   * label is visible.
   */
  var currentChoices: List<Choice> = choices

  val adapter = MultiTypeAdapter(this, context)

  override fun show() {
    setContentView(binding.root)
    binding.titleText.text = title
    binding.selectionLabel.visibility = if (showActions) View.VISIBLE else View.GONE
    binding.applyButton.visibility = if (showActions) View.VISIBLE else View.GONE
    // Both buttons use FilterDialogClickListener, and the integer kind (0 here, 1 for the close
    // button) selects which action it runs.
    binding.applyButton.setOnClickListener(FilterDialogClickListener(this, 0))

    binding.recycler.layoutManager = LinearLayoutManager(context)
    binding.recycler.adapter = adapter

    binding.searchInput.addTextChangedListener(
      ProfileTextWatcher(2, this)
    )

    binding.emptyLabel.visibility = if (currentChoices.isEmpty()) View.VISIBLE else View.GONE
    binding.closeButton.setOnClickListener(FilterDialogClickListener(this, 1))

    setOnDismissListener(DialogDismissHandler(1, this))
    setCanceledOnTouchOutside(true)

    // The title, listeners and content view are all in place before the dialog appears; the window
    // size and gravity are set only after super.show().
    super.show()

    val metrics = getContext().resources.displayMetrics
    // When smallestScreenWidthDp is 600 or more, the width is ViewUtils.dpToPx for 560, capped at
    // metrics.widthPixels so the sheet never exceeds the screen. Below 600, MATCH_PARENT makes the
    // sheet span the full width.
    val sheetWidth = if (getContext().resources.configuration.smallestScreenWidthDp >= 600) {
      ViewUtils.dpToPx(getContext(), 560f).coerceAtMost(metrics.widthPixels)
    } else {
      ViewGroup.LayoutParams.MATCH_PARENT
    }
    getWindow()?.let { sheetWindow ->
      sheetWindow.setGravity(Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL)
      // ADJUST_RESIZE lets the window shrink when the keyboard opens, and STATE_ALWAYS_HIDDEN
      // keeps the keyboard closed when the dialog window takes focus.
      sheetWindow.setSoftInputMode(
        WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
          or WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
      )
      // The height is 85% of the screen height, truncated to an int; for example, 2000 px gives
      // 1700.
      sheetWindow.setLayout(sheetWidth, (metrics.heightPixels * .85f).toInt())
    }
    // Focus goes to the root view rather than the search field.
    binding.root.requestFocus()
  }
}
