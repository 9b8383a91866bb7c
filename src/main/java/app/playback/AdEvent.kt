/*
 * What AdEventCallback2 tells about one full-screen ad after its tracker: it opened, it failed to
 * show, or it closed.
 */
package app.playback

interface AdEvent {
    fun onAdOpened()

    fun onAdFailed()

    fun onAdClosed()
}
