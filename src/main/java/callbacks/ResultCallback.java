/*
 * Handles the HTTP answer for Site JO's episode list. A network failure and a non-2xx status both
 * end in the retry row on the main thread. A successful body is read, the response is closed, the
 * body is parsed into episodes that are appended to the screen's list, and the list view is
 * rebuilt on the main thread.
 */
package callbacks;

import android.view.View;

import androidx.annotation.NonNull;

import com.garvenix.orgss.Server_JO.Activity.Episeod_Activity_JO;

import hc.SitePages;
import hc.SiteScreens;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/**
 * Site JO's episode list answer (kind 18): the episodes on the page, their links read against the
 * title's "/episodes/" base, are listed for the title; a failed read shows the retry row.
 */
public final class ResultCallback implements Callback {
    public final int type;
    public final Episeod_Activity_JO owner;
    public final String episodesBaseUrl;
    public final String pageUrl;

    public ResultCallback(int type, Episeod_Activity_JO owner, String episodesBaseUrl, String pageUrl) {
        this.type = type;
        this.owner = owner;
        this.episodesBaseUrl = episodesBaseUrl;
        this.pageUrl = pageUrl;
    }

    @Override
    public void onFailure(@NonNull Call call, @NonNull IOException e) {
        owner.runOnUiThread(() -> {
            owner.progressBar.setVisibility(View.GONE);
            Episeod_Activity_JO.showRetry(owner);
        });
    }

    @Override
    public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
        String body;
        try (Response r = response) {
            if (!r.isSuccessful()) {
                onFailure(call, new IOException("HTTP " + r.code()));
                return;
            }
            // The body is read inside the try, so the response is closed before parsing starts.
            body = r.body().string();
        }
        // Episodes are appended rather than replacing the list, so a second answer adds to what is
        // already there.
        owner.episodes.addAll(SitePages.episodes(body, episodesBaseUrl, owner.title, owner.imageUrl, null));
        owner.runOnUiThread(() -> owner.adapter = SiteScreens.showEpisodes(owner, owner.recyclerView, owner.layoutManager, owner.episodes));
    }
}
