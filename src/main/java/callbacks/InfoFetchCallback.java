package callbacks;

import android.app.Activity;
import android.view.View;

import androidx.annotation.NonNull;

import com.garvenix.orgss.Server_BO.Activity.List_Activity_BO;
import com.garvenix.orgss.Server_DS.Activity.Episeod_Activity_DS;
import com.garvenix.orgss.Server_DS.Activity.Info_Activity_DS;
import com.garvenix.orgss.Server_JO.Activity.Info_Activity_JO;
import com.garvenix.orgss.Server_JO.Activity.List_Activity_JO;
import com.garvenix.orgss.Server_MO.MyApplication;

import core.AppConfig;
import core.AppData;

import hc.SiteDispatch;
import hc.SitePages;
import hc.SiteScreens;
import hc.TitleItem;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import http.ConfigLoader;

import loader.RetryFetcher;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import runnables.DetailsRunnable;

import tasks.DomainRunnable;

/**
 * Answers for the site screens (each site's own kinds under its screens' types). Site JO: kind 28: the shared home data, loaded for the info screen, is
 * kept on the application and the title is read from the site's home entry (animewitcher).
 * Kind 29: the category list's single (Algolia) page is shown. Site DS: kind 11, the shared home
 * data loaded for the info screen is kept on the application and the title is asked for from the
 * site's home entry (dramaslayer); kind 10, the episode screen's answer lists the episodes (a
 * failure shows its retry row). Site BO: kind 6, the config load's answer, which List_Activity_BO
 * keeps on the application and builds its queries from.
 */
public final class InfoFetchCallback implements Callback, RetryFetcher.Listener, ConfigLoader.Listener {
    public final Activity owner;
    public final int type;

    public InfoFetchCallback(Activity owner, int type) {
        this.owner = owner;
        this.type = type;
    }

    @Override
    public void onConfig(AppConfig config) {
        if (type == 6) {
            List_Activity_BO a = (List_Activity_BO) owner;
            ((MyApplication) a.getApplication()).sessionHelper = config;
            a.applyConfig(config);
            if (a.queryJson == null) a.loadPage();
        }
    }

    @Override
    public void onServerList(AppData data) {
        ((MyApplication) owner.getApplication()).timeTracker = data;
        if (owner instanceof Info_Activity_JO) {
            owner.runOnUiThread(new DetailsRunnable(owner, data.animeWitcher, 9));
        } else if (owner instanceof Info_Activity_DS) {
            owner.runOnUiThread(new DomainRunnable((Info_Activity_DS) owner, data.dramaSlayer, 7));
        }
    }

    @Override
    public void onFailure(@NonNull Call call, @NonNull IOException e) {
        if (owner instanceof List_Activity_JO) {
            showFailure((List_Activity_JO) owner);
        } else {
            SiteDispatch.onFailure(owner);
        }
    }

    @Override
    public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
        try (Response r = response) {
            if (!r.isSuccessful()) {
                onFailure(call, new IOException("HTTP " + r.code()));
                return;
            }
            if (owner instanceof List_Activity_JO) {
                showCards((List_Activity_JO) owner, r.body().string(), call.request().url().toString());
            } else if (owner instanceof Episeod_Activity_DS) {
                Episeod_Activity_DS a = (Episeod_Activity_DS) owner;
                a.episodeItems.addAll(SitePages.episodes(r.body().string(), call.request().url().toString(), a.dramaTitle, a.posterUrl, null));
                a.runOnUiThread(() -> a.episodeAdapter = SiteScreens.showEpisodes(a, a.episodeList, a.layoutManager, a.episodeItems));
            }
        }
    }

    /**
     * A page of the category list: its cards are added to the grid. An empty page ends the paging;
     * otherwise the last card's link is the key the next page starts after.
     */
    public static void showCards(List_Activity_JO a, String body, String url) {
        List<TitleItem> cards = SitePages.cards(body, url);
        a.runOnUiThread(() -> {
            List items = a.adapter == null ? new ArrayList<>() : a.adapter.items;
            a.adapter = SiteScreens.showCards(a, a.recyclerView, a.gridLayoutManager, items, cards, a.mainUrl);
            a.hasMore = !cards.isEmpty();
            if (a.hasMore) {
                a.nextPageKey = cards.get(cards.size() - 1).link;
            }
            a.isLoading = false;
        });
    }

    /** A list page that could not be read: the loaders stop and the retry row shows. */
    public static void showFailure(List_Activity_JO a) {
        a.runOnUiThread(() -> {
            a.progressBar.setVisibility(View.GONE);
            a.loadingAnimation.setVisibility(View.GONE);
            a.isLoading = false;
            List_Activity_JO.showRetry(a);
        });
    }
}
