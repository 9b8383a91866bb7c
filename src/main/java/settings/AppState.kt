/*
 * State of the running app that screens read before they speak: while silentErrors is set, failed
 * loads show no message.
 */
package settings

object AppState {
    @JvmField
    var silentErrors = false
}
