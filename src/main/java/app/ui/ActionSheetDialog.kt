/*
 * The app's action sheets under the name these callers use: Material bottom sheet dialogs.
 */
package app.ui

typealias ActionSheetDialog = com.google.android.material.bottomsheet.BottomSheetDialog
