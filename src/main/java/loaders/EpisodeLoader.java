package loaders;

import android.os.Handler;

import androidx.activity.h_2;

import com.garvenix.orgss.Server_SV.Activity.Episeod_Activity_SV;

import hc.SiteDispatch;
import hc.SiteHttp;
import hc.SitePages;

import java.io.IOException;

/**
 * Reads the episodes of Episeod_Activity_SV's title from its page (on the executor's thread) and
 * has the handler show them; a page that could not be read shows the retry row.
 */
public final class EpisodeLoader implements Runnable {
    public final Episeod_Activity_SV activity;
    public final int type;
    public final Handler handler;

    public EpisodeLoader(Episeod_Activity_SV activity, int type, Handler handler) {
        this.activity = activity;
        this.type = type;
        this.handler = handler;
    }

    @Override
    public void run() {
        try {
            String html = SiteHttp.get(activity.detailUrl, null);
            handler.post(() -> {
                activity.episodes.addAll(SitePages.episodes(html, activity.detailUrl, activity.title, activity.imageUrl, null));
                new h_2(activity, type).run();
            });
        } catch (IOException e) {
            SiteDispatch.onFailure(activity);
        }
    }
}
