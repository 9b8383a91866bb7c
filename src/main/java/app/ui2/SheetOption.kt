/*
 * One option of an option sheet; DispatchClickListener kind 14 runs it after closing the sheet.
 */
package app.ui2

interface SheetOption {
    fun onClick()
}
