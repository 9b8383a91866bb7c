package tasks;

import android.view.View;

import com.garvenix.orgss.Server_SM.Activity.Episeod_Activity_SM;

import hc.EpisodeItem;
import hc.SitePages;

import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;

/**
 * Steps of Episeod_Activity_SM. 0: after the seasons are listed, a title without seasons shows the
 * "none" text; 1 (in the background): a title whose episodes stand on its own page reads them
 * from the page the info screen kept (cached_response_sm.txt) and shows them; 3: a season's
 * episodes are being loaded.
 */
public final class EpisodeTask implements Runnable {
    public final Episeod_Activity_SM activity;
    public final int type;

    public EpisodeTask(Episeod_Activity_SM activity, int type) {
        this.activity = activity;
        this.type = type;
    }

    @Override
    public void run() {
        Episeod_Activity_SM a = activity;
        if (type == 3) {
            a.noEpisodesText.setVisibility(View.GONE);
            a.loadingAnimation.setVisibility(View.VISIBLE);
        } else if (type == 0) {
            if (a.episodeSpinner.getAdapter() == null || a.episodeSpinner.getAdapter().getCount() == 0) {
                a.loadingAnimation.setVisibility(View.GONE);
                a.noEpisodesText.setVisibility(View.VISIBLE);
            }
        } else {
            String html = "";
            try (FileInputStream in = a.openFileInput("cached_response_sm.txt")) {
                html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            } catch (java.io.IOException e) {
                e.printStackTrace();
            }
            for (EpisodeItem e : SitePages.episodes(html, a.detailUrl, a.title, a.imageUrl, null)) {
                a.items.add(new EpisodeItem(e.title, e.url, a.title, a.imageUrl, a.detailUrl, a.imageUrl));
            }
            a.runOnUiThread(new EpisodeUiTask(a, 0));
        }
    }
}
