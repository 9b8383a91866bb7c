/*
 * Builds a JSON structuredQuery body that limits the "Movies" collection's name field to a prefix
 * range, and posts it with OkHttp. OkHttp calls back on its own thread, so the cards are parsed
 * there by FirestoreDocs.cards. Only the swap of results and adapter is posted to the UI thread.
 */
package handlers;

import android.view.View;

import androidx.appcompat.widget.SearchView;

import com.garvenix.orgss.Server_BO.Activity.SearchActivity_BO;

import hc.FirestoreDocs;
import hc.SiteScreens;
import hc.TitleItem;

import java.io.IOException;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * The query box of BO's search screen (kind 15): a submitted query posts a document query for
 * the titles whose name starts with it to the screen's mainUrl, and the titles found replace the
 * grid; a failed request shows the offline text.
 */
public final class QueryTextHandler implements SearchView.OnQueryTextListener {
    public final SearchActivity_BO owner;
    public final int type;

    public QueryTextHandler(SearchActivity_BO owner, int type) {
        this.owner = owner;
        this.type = type;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        SearchActivity_BO a = owner;
        a.searchQuery = query;
        a.progressBar.setVisibility(View.VISIBLE);
        String json;
        try {
            org.json.JSONObject from = new org.json.JSONObject().put("collectionId", "Movies");
            org.json.JSONObject field = new org.json.JSONObject().put("fieldPath", "name");
            org.json.JSONArray filters = new org.json.JSONArray()
                    .put(filter(field, "GREATER_THAN_OR_EQUAL", query))
                    .put(filter(field, "LESS_THAN_OR_EQUAL", query + "\uf8ff"));
            // The resulting shape is
            // {"structuredQuery":{"from":[{"collectionId":"Movies"}],"where":{"compositeFilter":{"op":"AND","filters":[...]}}}}.
            json = new org.json.JSONObject().put("structuredQuery", new org.json.JSONObject()
                    .put("from", new org.json.JSONArray().put(from))
                    .put("where", new org.json.JSONObject().put("compositeFilter",
                            new org.json.JSONObject().put("op", "AND").put("filters", filters)))).toString();
        } catch (org.json.JSONException e) {
            // onQueryTextSubmit cannot declare a checked exception, so a JSONException is rethrown
            // unchecked.
            throw new IllegalStateException(e);
        }
        Request request = new Request.Builder().url(a.mainUrl)
                .post(RequestBody.create(json, MediaType.parse("application/json; charset=utf-8"))).build();
        new OkHttpClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                a.runOnUiThread(a::showNoInternet);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String body;
                try (Response r = response) {
                    // A non-2xx status is routed into onFailure, so an error answer shows the same
                    // offline text as a network failure.
                    if (!r.isSuccessful()) {
                        onFailure(call, new IOException("HTTP " + r.code()));
                        return;
                    }
                    body = r.body().string();
                }
                // The body is parsed on OkHttp's thread, so the UI thread only swaps the list and
                // adapter.
                List<TitleItem> cards = FirestoreDocs.cards(body, a.mainUrl);
                a.runOnUiThread(() -> {
                    // The old results are cleared and the adapter detached before showCards builds
                    // and returns a new one, which is kept in gridSpanHandler.
                    a.results.clear();
                    a.recyclerView.setAdapter(null);
                    a.gridSpanHandler = SiteScreens.showCards(a, a.recyclerView, a.gridLayoutManager, a.results, cards, a.mainUrl);
                });
            }
        });
        return true;
    }

    /**
     * Produces
     * {"fieldFilter":{"field":{"fieldPath":"name"},"op":op,"value":{"stringValue":value}}}. The
     * same field object is placed in both filters.
     */
    private static org.json.JSONObject filter(org.json.JSONObject field, String op, String value) throws org.json.JSONException {
        return new org.json.JSONObject().put("fieldFilter", new org.json.JSONObject().put("field", field).put("op", op)
                .put("value", new org.json.JSONObject().put("stringValue", value)));
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Returning false leaves typing to the SearchView's default handling; a search starts only
        // on submit.
        return false;
    }
}
