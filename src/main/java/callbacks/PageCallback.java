package callbacks;

import android.app.Activity;

import androidx.annotation.NonNull;

import com.garvenix.orgss.Server_DS.Activity.List_Activity_DS;
import com.garvenix.orgss.Server_DS.Activity.SearchActivity_DS;

import hc.SiteDispatch;
import hc.SitePages;
import hc.SiteScreens;
import hc.TitleItem;

import java.io.IOException;
import java.util.List;

import hb.ResendCallback;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Answer of a page of Site DS's grids (kind 18: the category list, 21: search), sent again on
 * failure up to three more times (attempts counts them, shared with the screen); then the list
 * shows its retry row and search its offline text. The cards are added to the grid; an empty page
 * ends the paging.
 */
public class PageCallback extends ResendCallback {
    public final Activity owner;
    public final int kind;

    public PageCallback(Activity owner, int[] attempts, OkHttpClient client, Request request, int kind) {
        super(attempts, client, request);
        this.owner = owner;
        this.kind = kind;
    }

    @Override
    protected void gaveUp() {
        if (owner instanceof SearchActivity_DS) {
            SearchActivity_DS a = (SearchActivity_DS) owner;
            a.runOnUiThread(() -> {
                a.loading = false;
                a.showNoInternet();
            });
        } else {
            ((List_Activity_DS) owner).retryButton = false;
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
            List<TitleItem> cards = SitePages.cards(r.body().string(), request.url().toString());
            if (owner instanceof SearchActivity_DS) {
                SearchActivity_DS a = (SearchActivity_DS) owner;
                a.runOnUiThread(() -> {
                    a.adapter = SiteScreens.showCards(a, a.recyclerView, a.gridLayoutManager, a.results, cards, a.mainUrl);
                    a.searchPending = !cards.isEmpty();
                    a.loading = false;
                });
            } else {
                List_Activity_DS a = (List_Activity_DS) owner;
                a.runOnUiThread(() -> {
                    a.progressView = SiteScreens.showCards(a, a.loadedItems, a.dnsButton, a.backButton, cards, a.videoList);
                    // checkLayout: no further page; retryButton: a page is loading.
                    a.checkLayout = cards.isEmpty();
                    a.retryButton = false;
                });
            }
        }
    }
}
