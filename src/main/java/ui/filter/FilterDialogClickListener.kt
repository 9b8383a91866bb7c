/* The apply (kind 0) and close (other kinds) clicks of a FilterDialog: FilterSheetClickListener. */
package ui.filter

typealias FilterDialogClickListener = FilterSheetClickListener
