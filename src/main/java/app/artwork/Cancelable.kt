/*
 * A pending piece of work that can be dropped before it reports: ImageRequest is one, and screens
 * hold the image load they started under this type to cancel it when they go away.
 */
package app.artwork

interface Cancelable {
    fun cancel()
}
