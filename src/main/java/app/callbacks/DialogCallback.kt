/*
 * Dismiss handlers handed to SheetManager.setDismissHandler, told apart by kind. Kind 5 is the
 * main screen's exit sheet: the manager already forgets the sheet on dismiss, and closing it
 * without choosing leaves the app open, so there is nothing more to undo.
 */
package app.callbacks

class DialogCallback(private val kind: Int) : () -> Unit {
    override fun invoke() {
        when (kind) {
            5 -> Unit
        }
    }
}
