/*
 * Click on a choice row of a FilterDialog list: in multi-select mode it toggles the choice's id
 * and rebinds the row; otherwise the choice is picked at once and the dialog closes.
 */
package ui.filter

import android.view.View
import app.account.MultiTypeAdapter

class FilterChoiceClickListener(
  val dialog: FilterDialog,
  val item: Choice,
  val holder: FilterItemViewHolder,
  val adapter: MultiTypeAdapter,
  val kind: Int,
) : View.OnClickListener {
  override fun onClick(view: View) {
    val state = dialog.selectionState
    if (state.multiSelect) {
      if (!state.selectedIds.remove(item.id)) state.selectedIds.add(item.id)
      adapter.notifyItemChanged(holder.bindingAdapterPosition)
    } else {
      dialog.onPick(setOf(item.id))
      dialog.dismiss()
    }
  }
}
