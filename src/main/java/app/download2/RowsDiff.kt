/*
 * How DownloadsFragment.refreshList updates the list: a full DiffUtil pass when the rows' layout
 * changed, otherwise a change notice for each position in changed.
 */
package app.download2

class RowsDiff(
    val fullReload: Boolean,
    val changed: List<Int>,
)
