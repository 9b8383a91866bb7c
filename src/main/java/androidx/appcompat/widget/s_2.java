package androidx.appcompat.widget;

import com.garvenix.orgss.Server_SM.Activity.Episeod_Activity_SM;

import hc.EpisodeItem;
import hc.SitePages;

import java.io.IOException;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Response;

import org.jsoup.nodes.Element;

import tasks.EpisodeUiTask;

/**
 * One page of a season's episodes read from the site's ajax path by Episeod_Activity_SM: each link
 * of the page is an episode. A page with episodes asks for the next one; an empty or missing page
 * ends the season and the episodes are shown. The first page failing shows the retry row.
 */
public final class s_2 implements Callback {
    public final int page;
    public final Episeod_Activity_SM activity;
    public final String baseUrl;
    public final String seasonPath;
    public final List<EpisodeItem> episodes;
    public final OkHttpClient client;

    public s_2(int page, Episeod_Activity_SM activity, String baseUrl, String seasonPath, List<EpisodeItem> episodes, OkHttpClient client) {
        this.page = page;
        this.activity = activity;
        this.baseUrl = baseUrl;
        this.seasonPath = seasonPath;
        this.episodes = episodes;
        this.client = client;
    }

    @Override
    public void onFailure(Call call, IOException e) {
        if (page == 0) {
            activity.runOnUiThread(() -> {
                activity.loadingAnimation.setVisibility(android.view.View.GONE);
                Episeod_Activity_SM.showRetry(activity);
            });
        } else {
            done();
        }
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        String body;
        try (Response r = response) {
            if (!r.isSuccessful()) {
                if (page == 0) {
                    onFailure(call, new IOException("HTTP " + r.code()));
                } else {
                    done();
                }
                return;
            }
            body = r.body().string();
        }
        String url = call.request().url().toString();
        int before = episodes.size();
        for (Element a : SitePages.parse(body, url).select("a[href]")) {
            episodes.add(new EpisodeItem(a.text(), a.absUrl("href"), activity.title, activity.imageUrl, activity.detailUrl, activity.imageUrl));
        }
        if (episodes.size() > before) {
            activity.loadEpisodePage(client, baseUrl, seasonPath, page + 1, episodes);
        } else {
            done();
        }
    }

    private void done() {
        activity.runOnUiThread(() -> {
            activity.items.clear();
            activity.items.addAll(episodes);
            new EpisodeUiTask(activity, 0).run();
        });
    }
}
