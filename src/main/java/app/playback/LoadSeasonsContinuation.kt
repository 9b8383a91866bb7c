/*
 * Fetches similar posters on the IO dispatcher, then, back on the caller's context, fills the
 * adapter. The holder's text view is shown only when the list is empty.
 */
package app.playback

import android.widget.TextView
import app.artwork.ViewUtils
import app.popup.PopupGridBinding
import app.ui2.PosterGridAdapter
import com.garvenix.orgs.ui.player.PlayerActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun PlayerActivity.loadSeasons(adapter: PosterGridAdapter, holder: PopupGridBinding) {
    val source = withContext(Dispatchers.IO) { fetchSources() }
    adapter.replacePosters(source)
    ViewUtils.setVisible(holder.messageText, source.isEmpty())
}
