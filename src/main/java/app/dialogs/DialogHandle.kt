/*
 * The dialog a points offer was opened from (LambdaAction's offer kind): AdCallback kind 3 puts it
 * out of sight while the offer's ad plays, kind 4 closes it and lets it go once the offer is over.
 */
package app.dialogs

import android.app.Dialog

class DialogHandle(@JvmField var dialog: Dialog?)
