/*
 * An option sheet and the activity that shows it: a tap on one of the sheet's options
 * (DispatchClickListener kind 14) closes the sheet and runs the option while the activity is alive.
 */
package app.dialogs

import android.app.Activity
import android.app.Dialog

class SheetCallback(val activity: Activity, val sheet: Dialog)
