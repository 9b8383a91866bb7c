package retry;

import android.content.Intent;

import androidx.annotation.NonNull;

import com.garvenix.orgss.R;
import com.garvenix.orgss.Server_DS.Activity.Episeod_Activity_DS;
import com.garvenix.orgss.Server_DS.Activity.Info_Activity_DS;

import hc.SiteScreens;

import java.io.IOException;

import hb.ResendCallback;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Answer of Site DS's title request (kind 20), sent again on failure up to three more times (tries
 * counts them, shared with the screen); then the screen's retry row shows. The answer fills the
 * info layout, and the episodes button opens the episode screen with the API's address, episode
 * path, id key and client headers.
 */
public final class RetryCallback extends ResendCallback {
    public final Info_Activity_DS activity;
    public final int kind;

    public RetryCallback(Info_Activity_DS activity, int[] tries, OkHttpClient client, Request request, int kind) {
        super(tries, client, request);
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    protected void gaveUp() {
        activity.runOnUiThread(() -> Info_Activity_DS.showContent(activity));
    }

    @Override
    public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
        try (Response r = response) {
            if (!r.isSuccessful()) {
                onFailure(call, new IOException("HTTP " + r.code()));
                return;
            }
            String body = r.body().string();
            activity.runOnUiThread(() -> {
                String id = activity.getIntent().getStringExtra("detailUrl");
                SiteScreens.showInfo(activity, body, request.url().toString(), activity.apiBaseUrl, activity.getIntent().getStringExtra("type"));
                activity.findViewById(R.id.eps_btn).setOnClickListener(v -> openEpisodes(id));
            });
        }
    }

    public void openEpisodes(String id) {
        Intent intent = new Intent(activity, Episeod_Activity_DS.class);
        intent.putExtra("title", activity.movieTitle);
        intent.putExtra("image", activity.posterUrl);
        intent.putExtra("detailUrl", id);
        intent.putExtra("mainUrl", activity.apiBaseUrl);
        intent.putExtra("pathEps", activity.episodesPath);
        intent.putExtra("bodydrama_id_ds", activity.dramaIdKey);
        intent.putExtra("clientsecret", activity.clientSecret);
        intent.putExtra("clientid", activity.clientId);
        activity.startActivity(intent);
    }
}
