/*
 * What a screen runs to take down the ads it showed: DownloadsFragment invokes it, then drops it,
 * on pause and when its view is destroyed.
 */
package app.ads

typealias AdCleanup = () -> Unit
