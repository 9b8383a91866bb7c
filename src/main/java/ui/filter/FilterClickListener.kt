/*
 * Routes clicks from FilterPanel views to panel actions. The integer kind fixed at construction
 * decides which single action each listener instance runs.
 */
package ui.filter

import android.view.View
import app.ui2.runAction

class FilterClickListener(val panel: FilterPanel, val kind: Int) : View.OnClickListener {
  override fun onClick(view: View) {
    val p = panel
    when (kind) {
      0 -> {
        p.expanded = !p.expanded
        p.updateRatingLabel()
      }
      1 -> p.setType("serie")
      2 -> p.setQuery("any")
      3 -> p.setQuery("short")
      4 -> p.setQuery("mid")
      5 -> p.setQuery("long")
      6 -> {
        p.binding.searchInput.setText("")
        p.binding.searchInput.requestFocus()
      }
      7 -> runAction(FilterResetAction(p, 0))
      8 -> p.popup.dismiss()
      9 -> {
        // The trimmed search text is stored in filters before listener is called, so the listener
        // receives the final state; the popup is dismissed last.
        p.filters =
          p.filters.copy(
            query = (p.binding.searchInput.text?.toString() ?: "").trim(),
          )
        p.hideKeyboard()
        p.listener(p.filters)
        p.popup.dismiss()
      }
      10 -> {
        // The category is read before the reset, so the check below can compare the old value with
        // the new one.
        val oldCategory = p.animeCategory()
        p.filters = FilterState()
        p.expanded = false
        p.binding.searchInput.setText("")
        p.bindFilters()
        // Only reload when clearing the filters changed the category.
        if (oldCategory != p.animeCategory()) {
          p.search(false)
        }
      }
      11 -> p.setType("any")
      else -> p.setType("movie")
    }
  }
}
