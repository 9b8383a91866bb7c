/*
 * run starts one asynchronous fetch of the detailUrl extra with this object as its callback.
 * onResponse reads and closes the body, parses it with FirestoreDocs and posts the first document
 * to show on the UI thread. A failing status or an empty document list is routed through
 * onFailure, so every failed path ends at the retry row. show fills and reveals the owner's views
 * and wires the episodes button, capturing the type read from that same document.
 */
package ec;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.garvenix.orgss.Server_BO.Activity.Episeod_Activity_BO;
import com.garvenix.orgss.Server_BO.Activity.Info_Activity_BO;
import com.garvenix.orgss.R;

import hc.FirestoreDocs;
import hc.SiteHttp;

import java.io.IOException;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * BO's info screen with its settings set (kind 7): the title's document (detailUrl) is read and
 * shown (story, genres, rate, year, duration), and the episodes button opens the episode screen
 * with the document, the store's root (mainInfoFiresStore, the config's base address) and the
 * title's type. A document that can't be read shows the retry row.
 */
public final class ApplyRunnable implements Runnable, Callback {
    public final Info_Activity_BO owner;
    public final int type;

    public ApplyRunnable(Info_Activity_BO owner, int type) {
        this.owner = owner;
        this.type = type;
    }

    @Override
    public void run() {
        SiteHttp.enqueue(owner.getIntent().getStringExtra("detailUrl"), null, this);
    }

    @Override
    public void onFailure(Call call, IOException e) {
        // Posted with runOnUiThread so the views change on the UI thread, whichever thread reports
        // the failure.
        owner.runOnUiThread(() -> Info_Activity_BO.showRetry(owner));
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        String body;
        // try-with-resources closes the response on both the early return and the normal path.
        try (Response r = response) {
            if (!r.isSuccessful()) {
                // A non-success status, for example 404, takes the same path as a network error.
                onFailure(call, new IOException("HTTP " + r.code()));
                return;
            }
            body = r.body().string();
        }
        List<JSONObject> docs = FirestoreDocs.documents(body);
        // Only the first document is used. An empty list gets the retry row instead of a blank
        // screen.
        if (docs.isEmpty()) {
            onFailure(call, new IOException("no document"));
            return;
        }
        JSONObject doc = docs.get(0);
        owner.runOnUiThread(() -> show(doc));
    }

    private void show(JSONObject doc) {
        Info_Activity_BO a = owner;
        a.storyText.setText(FirestoreDocs.field(doc, "story"));
        a.categoryText.setText(FirestoreDocs.field(doc, "genres"));
        a.movieRateText.setText(FirestoreDocs.field(doc, "rate"));
        a.movieDateText.setText(FirestoreDocs.field(doc, "year"));
        a.movieTimeText.setText(FirestoreDocs.field(doc, "duration"));
        View[] shown = {a.storyCard, a.posterImage, a.movieNameText, a.categoryText, a.movieRateText, a.movieDateText,
                a.movieTimeText, a.epsButtonText, a.storyText, a.nameStoryText, a.episodesLayout, a.backImg, a.favButton,
                a.listMenuButton};
        for (View v : shown) {
            v.setVisibility(View.VISIBLE);
        }
        // The spinner is hidden only after every view in shown has been made visible.
        a.progressBar.setVisibility(View.GONE);
        // Read once here, so the click listener sends the type of the document that is on screen.
        String movieType = FirestoreDocs.field(doc, "type");
        a.epsButtonText.setOnClickListener(v -> {
            Intent intent = new Intent(a, Episeod_Activity_BO.class);
            intent.putExtra("title", a.title);
            intent.putExtra("image", a.imageUrl);
            intent.putExtra("detailUrl", a.getIntent().getStringExtra("detailUrl"));
            intent.putExtra("mainInfoFiresStore", a.siteUrlSix);
            intent.putExtra("movieType", movieType);
            a.startActivity(intent);
        });
    }
}
