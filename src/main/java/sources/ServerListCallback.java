package sources;

import androidx.annotation.NonNull;

import com.garvenix.orgss.Server_BO.Activity.Server_Activity_BO;

import extractor.SourceFetcher;

import hc.SiteDispatch;

import helpers.StreamLinkCallback;

import java.io.IOException;

import hb.ResendCallback;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Answer of Server_Activity_BO's server list (server_web_bo.json): its values are set on the
 * screen's fields of their names, then the episode's document is read and the sources on it are
 * listed. A failed request is sent again up to three more times (attempts, shared with the
 * screen); then the retry row shows.
 */
public final class ServerListCallback extends ResendCallback {
    public final Server_Activity_BO owner;
    public final int type;

    public ServerListCallback(Server_Activity_BO owner, int[] attempts, OkHttpClient client, Request request, int type) {
        super(attempts, client, request);
        this.owner = owner;
        this.type = type;
    }

    @Override
    protected void gaveUp() {
        owner.runOnUiThread(() -> {
            owner.loadingAnimation.setVisibility(android.view.View.GONE);
            Server_Activity_BO.showRetryView(owner);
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
            body = r.body().string();
        }
        if (SiteDispatch.setFields(owner, body)) {
            SourceFetcher.get(owner.detailUrl, null, null, new StreamLinkCallback(owner, owner.detailUrl, type));
        }
    }
}
