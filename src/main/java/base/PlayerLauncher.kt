/*
 * Opens the player screen for a post or one of its episodes.
 */
package base

import android.app.Activity
import android.content.Intent
import com.garvenix.orgs.data.model.Source
import com.garvenix.orgs.ui.player.PlayerActivity

object PlayerLauncher {
    /** contentId is the episode id for a series (the post id for a movie); startIndex -1 lets the player choose. */
    @JvmStatic
    fun launch(
        activity: Activity,
        postId: String,
        contentId: String,
        title: String,
        image: String,
        startIndex: Int,
        carryOn: Boolean,
        preferQuality: String?,
        sources: ArrayList<Source>,
    ) {
        val intent = Intent(activity, PlayerActivity::class.java)
            .putExtra("post_id", postId)
            .putExtra("episode_id", if (contentId == postId) "" else contentId)
            .putExtra("title", title)
            .putExtra("image", image)
            .putExtra("start_index", startIndex)
            .putExtra("carry_on", carryOn)
            .putExtra("prefer_quality", preferQuality)
        // With a single source the player can start it at once; an episode's player loads its series' seasons first.
        if (intent.getStringExtra("episode_id").isNullOrEmpty()) sources.singleOrNull()?.let { intent.putExtra("direct_url", it.url) }
        activity.startActivity(intent)
    }
}
