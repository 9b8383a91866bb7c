/*
 * Starts a title on the connected cast session: the stream URL becomes the media's content id and
 * the receiver loads it. The player's track menu and the player's support holder call it once the
 * post details are loaded; without a connected session nothing is sent.
 */
package cast

import com.garvenix.orgs.ui.player.PlayerActivity
import com.google.android.gms.cast.MediaInfo

object CastLauncher {
    fun play(activity: PlayerActivity, title: String, episodeTitle: String, poster: String, url: String, backdrop: String) {
        val client = activity.castPlayer ?: return
        if (url.isBlank() || !activity.isCastConnected()) return
        client.load(MediaInfo.Builder(url).build())
    }
}
