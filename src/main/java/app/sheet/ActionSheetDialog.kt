/*
 * The app's action sheets are Material bottom sheet dialogs; the name the helpers use for them.
 */
package app.sheet

typealias ActionSheetDialog = com.google.android.material.bottomsheet.BottomSheetDialog
