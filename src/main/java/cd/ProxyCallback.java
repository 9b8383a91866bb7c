/*
 * OkHttp callback for the search page SearchActivity_SM reads. A network failure and a non-2xx
 * status both show the offline text on the main thread. A successful body is parsed into cards off
 * the main thread, and only the grid update is posted to it.
 */
package cd;

import com.garvenix.orgss.Server_SM.Activity.SearchActivity_SM;

import hc.SitePages;
import hc.SiteScreens;
import hc.TitleItem;

import java.io.IOException;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/**
 * Kind 29: the search page SearchActivity_SM read through its proxy; its cards fill the grid. A
 * page that can't be read shows the screen's offline text.
 */
public final class ProxyCallback implements Callback {
    public final SearchActivity_SM activity;
    public final int type;

    public ProxyCallback(SearchActivity_SM activity, int type) {
        this.activity = activity;
        this.type = type;
    }

    @Override
    public void onFailure(Call call, IOException e) {
        activity.runOnUiThread(activity::showNoInternet);
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        try (Response r = response) {
            if (!r.isSuccessful()) {
                onFailure(call, new IOException("HTTP " + r.code()));
                return;
            }
            // The request URL is the base the cards' links are read against.
            List<TitleItem> cards = SitePages.cards(r.body().string(), call.request().url().toString());
            SearchActivity_SM a = activity;
            // The adapter that showCards returns becomes the screen's searchAdapter.
            a.runOnUiThread(() -> a.searchAdapter = SiteScreens.showCards(a, a.recyclerView, a.gridLayoutManager, a.searchResults, cards, a.mainUrl));
        }
    }
}
