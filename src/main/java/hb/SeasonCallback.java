/*
 * Parses a document-store season listing into two parallel lists, the labels and the document
 * paths, then fills the BO episode screen's season spinner on the main thread and has the screen
 * load a season's episodes. Both lists grow in the same loop, so spinner position n always maps to
 * paths.get(n). A non-success status becomes an IOException passed to onFailure, so it takes the
 * same path as a network error.
 */
package hb;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import androidx.annotation.NonNull;

import com.garvenix.orgss.Server_BO.Activity.Episeod_Activity_BO;

import hc.FirestoreDocs;
import hc.SeasonItem;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * Answer of BO's season list (kind 12): the seasons fill the spinner and the first season's
 * episodes are loaded; picking another season loads its episodes (by the season's path under the
 * store root). A failed request is sent again up to three more times (attempts); then the retry
 * row shows.
 */
public final class SeasonCallback extends ResendCallback {
    public final Episeod_Activity_BO owner;
    public final int type;

    public SeasonCallback(Episeod_Activity_BO owner, int[] attempts, OkHttpClient client, Request request, int type) {
        super(attempts, client, request);
        this.owner = owner;
        this.type = type;
    }

    @Override
    protected void gaveUp() {
        // Views are changed inside runOnUiThread because this may be reached off the main thread;
        // the progress bar is hidden before the retry row shows.
        owner.runOnUiThread(() -> {
            owner.progressBar.setVisibility(View.GONE);
            Episeod_Activity_BO.showRetry(owner);
        });
    }

    @Override
    public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
        String body;
        // The body is read inside the try, while the response is still open; the response is
        // closed before any parsing starts.
        try (Response r = response) {
            if (!r.isSuccessful()) {
                onFailure(call, new IOException("HTTP " + r.code()));
                return;
            }
            body = r.body().string();
        }
        List<SeasonItem> seasons = new ArrayList<>();
        List<String> paths = new ArrayList<>();
        for (JSONObject doc : FirestoreDocs.documents(body)) {
            seasons.add(new SeasonItem(FirestoreDocs.field(doc, "name")));
            paths.add(FirestoreDocs.path(doc));
        }
        owner.runOnUiThread(() -> show(seasons, paths));
    }

    private void show(List<SeasonItem> seasons, List<String> paths) {
        Episeod_Activity_BO a = owner;
        if (seasons.isEmpty()) {
            a.progressBar.setVisibility(View.GONE);
            a.notEpsText.setVisibility(View.VISIBLE);
            return;
        }
        ArrayAdapter<SeasonItem> adapter = new ArrayAdapter<>(a, android.R.layout.simple_spinner_dropdown_item, seasons);
        a.epsSpinner.setAdapter(adapter);
        // One-element array so the anonymous listener can update it; it starts at 0 to match the
        // first season loaded at the end of this method.
        final int[] shown = {0};
        a.epsSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // A report of the position already loaded, such as the spinner's initial selection
                // of 0, is ignored, so a season's episodes are requested only when the pick really
                // changes.
                if (position != shown[0]) {
                    shown[0] = position;
                    a.loadEpisodes(paths.get(position));
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        a.loadEpisodes(paths.get(0));
    }
}
