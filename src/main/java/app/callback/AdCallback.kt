/*
 * The two ends of a shown ad that AdCallbackAction runs: proceed (the ad ran and closed) or
 * cancel (it could not show).
 */
package app.callback

interface AdCallback {
    fun proceed()

    fun cancel()
}
