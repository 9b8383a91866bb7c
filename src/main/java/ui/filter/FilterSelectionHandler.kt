/*
 * Applies a value picked from a choice list to the panel's filters, with kind deciding which field
 * changes, then rebinds the panel so it shows the new value.
 */
package ui.filter

class FilterSelectionHandler(val panel: FilterPanel, val kind: Int) : (Any?) -> Unit {
  override fun invoke(p1: Any?) {
    val p = panel
    when (kind) {
      0 -> {
        val id = p1 as String
        p.filters = p.filters.copy(quality = id)
        p.bindFilters()
      }
      1 -> {
        val id = p1 as String
        // Ids that are not numbers fall back to zero, so "4.5" gives 4.5 and "any" gives 0.
        p.filters = p.filters.copy(rating = id.toFloatOrNull() ?: 0f)
        p.bindFilters()
      }
      2 -> {
        @Suppress("UNCHECKED_CAST")
        val selected = p1 as Set<String>
        // Only the first entry other than "all" is kept, so {"all"} clears the language and
        // {"all", "en"} gives {"en"}.
        p.filters = p.filters.copy(
          countries = setOfNotNull(
            selected.firstOrNull { s -> s != "all" }))
        p.bindFilters()
      }
      else -> {
        @Suppress("UNCHECKED_CAST")
        val selected = p1 as Set<String>
        p.filters = p.filters.copy(
          years = setOfNotNull(
            selected.firstOrNull { s -> s != "all" }))
        p.bindFilters()
      }
    }
  }
}
