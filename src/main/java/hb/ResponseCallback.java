package hb;

import android.app.Activity;
import android.view.View;

import androidx.annotation.NonNull;

import com.garvenix.orgss.R;
import com.garvenix.orgss.Server_FO.Activity.Episeod_Activity_FO;
import com.garvenix.orgss.Server_FO.Activity.List_Activity_FO;
import com.garvenix.orgss.Server_FO.Activity.SearchActivity_FO;
import com.garvenix.orgss.Server_FO.Activity.Server_Activity_FO;

import ec.UiRunnable;

import hc.ServerItem;
import hc.SitePages;
import hc.SiteScreens;
import hc.TitleItem;

import java.io.IOException;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Answers of the site screens' page requests. A failed request is sent again up to three times
 * (attempts counts them), then the screen shows its retry row. A page read fills the screen it
 * was asked for: category and search grids get its cards (an empty page ends the paging), an
 * episode screen its episodes, a server screen its sources.
 */
public final class ResponseCallback implements Callback {
    public static final int MAX_ATTEMPTS = 3;
    public final Activity owner;
    public final int[] attempts;
    public final OkHttpClient client;
    public final Request request;
    public final int type;

    public ResponseCallback(Activity owner, int[] attempts, OkHttpClient client, Request request, int type) {
        this.owner = owner;
        this.attempts = attempts;
        this.client = client;
        this.request = request;
        this.type = type;
    }

    @Override
    public void onFailure(@NonNull Call call, @NonNull IOException e) {
        if (attempts[0] < MAX_ATTEMPTS) {
            attempts[0]++;
            client.newCall(request).enqueue(this);
            return;
        }
        owner.runOnUiThread(this::showFailure);
    }

    @Override
    public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
        String body;
        try (Response r = response) {
            if (!r.isSuccessful()) {
                onFailure(call, new IOException("HTTP " + r.code()));
                return;
            }
            body = r.body().string();
        }
        String url = request.url().toString();
        List<TitleItem> cards = SitePages.cards(body, url);
        if (owner instanceof List_Activity_FO) {
            List_Activity_FO a = (List_Activity_FO) owner;
            a.runOnUiThread(() -> {
                a.listAdapter = SiteScreens.showCards(a, a.recyclerList, a.gridManager, a.items, cards, a.mainUrl);
                a.hasMore = !cards.isEmpty();
                a.loading = false;
            });
        } else if (owner instanceof SearchActivity_FO) {
            SearchActivity_FO a = (SearchActivity_FO) owner;
            a.runOnUiThread(() -> {
                a.searchAdapter = SiteScreens.showCards(a, a.recyclerView, a.gridManager, a.resultItems, cards, a.mainUrl);
                a.hasMore = !cards.isEmpty();
                a.loading = false;
            });
        } else if (owner instanceof Episeod_Activity_FO) {
            Episeod_Activity_FO a = (Episeod_Activity_FO) owner;
            a.episodes.addAll(SitePages.episodes(body, url, a.title, a.imageUrl, null));
            a.runOnUiThread(() -> a.episodeAdapter = SiteScreens.showEpisodes(a, a.episodeList, a.layoutManager, a.episodes));
        } else if (owner instanceof Server_Activity_FO) {
            Server_Activity_FO a = (Server_Activity_FO) owner;
            String referer = a.cachedReferer != null ? a.cachedReferer : a.detailUrl;
            for (String link : SitePages.sources(body, url)) {
                a.items.add(new ServerItem(link, "سيرفر : " + (a.items.size() + 1), a.episodeTitle, a.name, a.detailUrl, referer));
            }
            a.runOnUiThread(new UiRunnable(a, 2));
        }
    }

    /** The retry row of the screen the request was for. */
    public final void showFailure() {
        if (owner instanceof Server_Activity_FO) {
            Server_Activity_FO a = (Server_Activity_FO) owner;
            a.progressBar.setVisibility(View.GONE);
            Server_Activity_FO.showRetry(a);
        } else if (owner instanceof Episeod_Activity_FO) {
            owner.findViewById(R.id.progressBar2).setVisibility(View.GONE);
            SiteScreens.showRetry(owner, R.id.textView_home_eps, R.id.retry_button_eps);
        } else if (owner instanceof SearchActivity_FO) {
            ((SearchActivity_FO) owner).showNoInternet();
        } else {
            owner.findViewById(R.id.progressBar2).setVisibility(View.GONE);
            SiteScreens.showRetry(owner, R.id.linear_check_list, R.id.retry_button_list);
        }
    }
}
