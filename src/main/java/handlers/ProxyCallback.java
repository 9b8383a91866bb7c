package handlers;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SearchView;

import com.garvenix.orgss.Server_JO.Activity.List_Activity_JO;
import com.garvenix.orgss.Server_JO.Activity.SearchActivity_JO;
import com.garvenix.orgss.Server_MO.Activity.VideoPlayerActivity;
import com.garvenix.orgss.Server_MO.MyApplication;

import callbacks.InfoFetchCallback;

import core.AppConfig;

import hc.SitePages;
import hc.SiteScreens;

import http.ConfigLoader;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Mode 1: the older player keeps the player mode it shows by. Mode 12: keeps the session settings
 * that the application loads at start as its sessionHelper. Mode 5: a page of Site JO's category
 * list (its POST answer) is shown. Mode 6: Site JO's query box; a submitted query is posted to the
 * search address (mainUrl) with the site's key headers, and the cards of the answer are shown.
 */
public class ProxyCallback implements ConfigLoader.Listener, Callback, SearchView.OnQueryTextListener {
    public final Object owner;
    public final int mode;

    public ProxyCallback(Object owner, int mode) {
        this.owner = owner;
        this.mode = mode;
    }

    @Override
    public void onConfig(AppConfig config) {
        if (mode == 12) {
            ((MyApplication) owner).sessionHelper = config;
        } else if (mode == 1) {
            ((VideoPlayerActivity) owner).showLink = config.playerMode;
        }
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        if (!(owner instanceof SearchActivity_JO)) {
            return false;
        }
        SearchActivity_JO a = (SearchActivity_JO) owner;
        a.searchQuery = query;
        a.messageText.setVisibility(View.GONE);
        a.progressBar.setVisibility(View.VISIBLE);
        // The site's search body (JSON) carries the query under "query".
        String body;
        try {
            body = new org.json.JSONObject(a.searchBody == null ? "{}" : a.searchBody).put("query", query).toString();
        } catch (org.json.JSONException e) {
            a.showNoInternet();
            return true;
        }
        Request request = new Request.Builder().url(a.mainUrl)
                .addHeader("X-Algolia-API-Key", a.appKey)
                .addHeader("X-Algolia-Application-Id", a.appId)
                .post(RequestBody.create(body, MediaType.get("application/json; charset=utf-8"))).build();
        new OkHttpClient().newCall(request).enqueue(this);
        return true;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        return false;
    }

    @Override
    public void onFailure(@NonNull Call call, @NonNull IOException e) {
        if (owner instanceof SearchActivity_JO) {
            SearchActivity_JO a = (SearchActivity_JO) owner;
            a.runOnUiThread(a::showNoInternet);
        } else if (owner instanceof List_Activity_JO) {
            InfoFetchCallback.showFailure((List_Activity_JO) owner);
        }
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
        String url = call.request().url().toString();
        if (owner instanceof SearchActivity_JO) {
            // A new answer replaces the results of the query before.
            SearchActivity_JO a = (SearchActivity_JO) owner;
            a.runOnUiThread(() -> {
                a.results.clear();
                a.recyclerView.setAdapter(null);
                a.adapter = SiteScreens.showCards(a, a.recyclerView, a.gridLayoutManager, a.results, SitePages.cards(body, url), a.mainUrl);
            });
        } else if (owner instanceof List_Activity_JO) {
            InfoFetchCallback.showCards((List_Activity_JO) owner, body, url);
        }
    }
}
