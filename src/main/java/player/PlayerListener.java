package player;

import androidx.annotation.NonNull;

import com.garvenix.orgss.Server_MO.Activity.News_Activity;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayer;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.AbstractYouTubePlayerListener;

/**
 * The trailer player of the older app's news screen: once the player is ready it cues the news
 * item's trailer (a YouTube video id) from its start. screen names the caller.
 */
public final class PlayerListener extends AbstractYouTubePlayerListener {
    public final News_Activity activity;
    public final int screen;

    public PlayerListener(News_Activity activity, int screen) {
        this.activity = activity;
        this.screen = screen;
    }

    @Override
    public void onReady(@NonNull YouTubePlayer youTubePlayer) {
        if (activity.trailerUrl != null && !activity.trailerUrl.isEmpty()) {
            youTubePlayer.cueVideo(activity.trailerUrl, 0f);
        }
    }
}
