/*
 * Carries out a tapped companion button on the main screen (DeliverPendingCoroutine calls it after
 * the click is recorded). An external button opens its url; an internal one opens its route: a
 * section of the main screen, the profile, the downloads, or the content named by target (with
 * the episode to highlight, if any).
 */
package app.voice

import android.content.Intent
import android.net.Uri
import app.companion.CompanionButton
import com.garvenix.orgs.ui.MainActivity
import com.garvenix.orgs.ui.downloads.DownloadsActivity
import detail.Navigator

fun MainActivity.handleButton(button: CompanionButton) {
    if (button.kind == "external") {
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(button.url)))
        return
    }
    when (button.route) {
        "profile" -> openProfile()
        "downloads" -> startActivity(Intent(this, DownloadsActivity::class.java))
        "content" -> startActivity(
            Navigator.intentDetail(this, button.target, null, null, null, null)
                .putExtra("highlight_episode_id", button.episode.orEmpty())
        )
        else -> selectTab(MainActivity.indexOfTab(button.route.orEmpty()))
    }
}
