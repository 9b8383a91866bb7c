/*
 * Transport controls of a media session, by kind. Kind 2 drives the radio (RadioService's
 * session): play and pause act on RadioSession's player and refresh the session's state, and stop
 * releases the radio. Hardware media buttons reach these through the session.
 */
package android.support.v4.media.session

import android.content.Context
import android.media.session.MediaSession
import radio.RadioSession

class j_2(private val kind: Int, private val context: Context) : MediaSession.Callback() {
    override fun onPlay() {
        if (kind != 2) return
        val player = RadioSession.player ?: return
        player.playWhenReady = true
        RadioSession.updateMediaSession()
        RadioSession.notifyListeners()
    }

    override fun onPause() {
        if (kind != 2) return
        val player = RadioSession.player ?: return
        player.playWhenReady = false
        RadioSession.updateMediaSession()
        RadioSession.notifyListeners()
    }

    override fun onStop() {
        if (kind != 2) return
        RadioSession.release(context)
    }
}
