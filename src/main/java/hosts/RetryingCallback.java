package hosts;

import androidx.annotation.NonNull;

import com.garvenix.orgss.Server_DS.Activity.Server_Activity_DS;

import hc.SiteDispatch;

import java.io.IOException;

import hb.ResendCallback;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Answer of Site DS's server settings (kind 19), sent again on failure up to three more times
 * (attempts counts them); then the retry row shows. Each setting is set on the screen's field of
 * its name, and the episode is posted to the server for its sources.
 */
public final class RetryingCallback extends ResendCallback {
    public final Server_Activity_DS activity;
    public final int kind;

    public RetryingCallback(Server_Activity_DS activity, int[] attempts, OkHttpClient client, Request request, int kind) {
        super(attempts, client, request);
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    protected void gaveUp() {
        activity.onConfigFailed();
    }

    @Override
    public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
        try (Response r = response) {
            if (!r.isSuccessful()) {
                onFailure(call, new IOException("HTTP " + r.code()));
                return;
            }
            if (SiteDispatch.setFields(activity, r.body().string())) {
                Server_Activity_DS.postForm(activity, activity.detailUrl);
            }
        }
    }
}
