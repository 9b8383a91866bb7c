/*
 * Gathers the match screen's no-argument callbacks into one class. Each instance holds a
 * MatchActivity and an integer kind, and invoke dispatches on that kind to call back into the
 * activity. Kinds 0, 5 and 7 return a Boolean, and kind 12 returns whatever setFullscreen(true)
 * returns. All other kinds run for their side effect and return Unit. Several kinds share the same
 * action, and any kind not listed falls back to loadEngagement.
 */
package app.matches.actions

import android.content.Intent
import android.content.res.Configuration
import app.comments2.showCommentsSheet
import app.databinding.LivePlayerBinding
import app.detail.DetailUtils
import com.garvenix.orgs.ui.channel.ChannelActivity
import com.garvenix.orgs.ui.matches.MatchActivity

class MatchActionLambda(
    val activity: MatchActivity,
    val kind: Int,
) : () -> Any? {
    override fun invoke(): Any? {
        when (kind) {
    0 -> return activity.player?.isPrepared == true
    
    1 -> {
        activity.onWatchClicked()
    return Unit
    }
    
    2 -> {
        val m = activity.match
    if (m != null) {
        // A blank id falls back to engageKey, and a blank title falls back to "home × away", so
        // the report always gets a key and a label.
        val id = if (m.id.isBlank()) m.engageKey else m.id
        val title = if (m.title.isBlank()) "${m.homeLabel} × ${m.awayLabel}" else m.title
        // getOrNull keeps an out-of-range serverIndex, such as -1 or one past the end of the list,
        // from throwing; a missing server becomes an empty name.
        val serverName = activity.servers.getOrNull(activity.serverIndex)?.name
        DetailUtils.showReportDialog(
        activity,
        "match",
        id,
        title,
        serverName ?: "",
        m.leagueLogo,
        )
    }
    return Unit
    }
    
    3 -> {
        activity.shareMatch()
    return Unit
    }
    
    4 -> {
        activity.setFullscreen(false)
    return Unit
    }
    
    5 -> return activity.player?.isPrepared == true
    
    6 -> {
        activity.loadMatch(false)
    return Unit
    }
    
    // Landscape and fullscreen with a player wider than tall.
    7 -> return activity.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE && (activity.binding.detailsSource as LivePlayerBinding).frame.getFullscreen() && (activity.binding.detailsSource as LivePlayerBinding).frame.getWidth() > (activity.binding.detailsSource as LivePlayerBinding).frame.getHeight()
    
    8 -> {
        activity.onWatchClicked()
    return Unit
    }
    
    9 -> {
        activity.shareMatch()
    return Unit
    }
    
    10 -> {
        activity.presentation.showActionSheet()
    return Unit
    }
    
    11 -> {
        // Unlike kind 2, a null match is replaced by one built from the intent, so comments can
        // open before the match loads. A blank engageKey skips the sheet.
        val m = activity.match ?: activity.matchFromIntent()
        if (!m.engageKey.isBlank()) {
        val cTitle = if (m.title.isBlank()) "${m.homeLabel} × ${m.awayLabel}" else m.title
        showCommentsSheet(
        activity,
        type = "match",
        id = m.engageKey,
        title = cTitle,
        image = m.leagueLogo,
        onChanged = { activity.loadEngagement() },
        )
        }
    return Unit
    }
    
    12 -> return activity.setFullscreen(true)
    
    13 -> {
        activity.loadMatch(false)
    return Unit
    }
    
    14 -> {
        val c = activity.channel
    if (c != null) {
        val id = c.id
        val title = c.title
        val image = c.image
        // Nothing is launched when there is no channel or its id is blank.
        if (!id.isBlank()) {
        val intent = Intent(activity, ChannelActivity::class.java)
        intent.putExtra("channel_id", id)
        intent.putExtra("channel_title", title)
        intent.putExtra("channel_image", image)
        activity.startActivity(intent)
        }
    }
    return Unit
    }
    
    15 -> {
        activity.onWatchClicked()
    return Unit
    }
    
    16 -> {
        activity.loadMatch(false)
    return Unit
    }
    
    17 -> {
        activity.bottomSheet = null
    return Unit
    }
    
    18 -> {
        activity.loadEngagement()
    return Unit
    }
    
    19 -> {
        // Does nothing when no player exists.
        activity.player?.release()
    return Unit
    }
    
    20 -> {
        activity.resumePlayback(); return Unit
    }
    
    21 -> {
        activity.loadMatch(false)
    return Unit
    }
    
    else -> {
        activity.loadEngagement()
    return Unit
    }
}
    }
}
