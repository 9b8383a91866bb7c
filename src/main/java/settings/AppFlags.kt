/*
 * Switches of app behaviour that the rest of the app reads: lockedDialogEnabled shows the locked
 * content dialog for an HTTP 423 answer in place of a plain message.
 */
package settings

object AppFlags {
    @JvmField
    var lockedDialogEnabled = true
}
