/*
 * The points offer's steps on the dialog it was opened from (LambdaAction's offer kind hands both
 * to AdLoader.showOffer): kind 3 hides the dialog as the ad is about to show, kind 4 dismisses it
 * and drops it once the offer ends.
 */
package app.library

import app.dialogs.DialogHandle

class AdCallback(private val dialogs: DialogHandle, private val kind: Int) : () -> Unit {
    override fun invoke() {
        when (kind) {
            3 -> dialogs.dialog?.hide()
            else -> {
                dialogs.dialog?.dismiss()
                dialogs.dialog = null
            }
        }
    }
}
