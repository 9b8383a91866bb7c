/*
 * Called when an ad shown before an update step closes; the argument tells whether the portrait
 * orientation is to be restored (CallbackDispatcher label 17).
 */
package app.update

fun interface UpdateCallback {
    operator fun invoke(restorePortraitOrientation: Boolean)
}
