package loaders;

import android.app.Activity;
import android.os.Handler;

import androidx.activity.h_2;

import com.garvenix.orgss.Server_SA.Activity.Episeod_Activity_SA;
import com.garvenix.orgss.Server_SV.Activity.Episeod_Activity_SV;

import hc.SiteDispatch;
import hc.SiteHttp;
import hc.SitePages;

import java.io.IOException;
import java.util.List;

/**
 * Reads the episodes of an episode screen's title (Episeod_Activity_SV, Episeod_Activity_SA) from
 * its page (on the executor's thread) and has the handler show them; a page that could not be
 * read shows the retry row.
 */
public final class EpisodeLoader implements Runnable {
    public final Activity activity;
    public final int type;
    public final Handler handler;

    public EpisodeLoader(Activity activity, int type, Handler handler) {
        this.activity = activity;
        this.type = type;
        this.handler = handler;
    }

    @Override
    public void run() {
        String url;
        String title;
        String image;
        List episodes;
        if (activity instanceof Episeod_Activity_SA) {
            Episeod_Activity_SA a = (Episeod_Activity_SA) activity;
            url = a.detailUrl;
            title = a.title;
            image = a.posterUrl;
            episodes = a.episodes;
        } else {
            Episeod_Activity_SV a = (Episeod_Activity_SV) activity;
            url = a.detailUrl;
            title = a.title;
            image = a.imageUrl;
            episodes = a.episodes;
        }
        try {
            String html = SiteHttp.get(url, null);
            handler.post(() -> {
                episodes.addAll(SitePages.episodes(html, url, title, image, null));
                new h_2(activity, type).run();
            });
        } catch (IOException e) {
            SiteDispatch.onFailure(activity);
        }
    }
}
