package hb;

import android.app.Activity;

import androidx.annotation.NonNull;

import hc.SiteDispatch;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Answer of a site page request that is sent again on failure, up to three more times (attempts
 * counts them, shared by the screen); then the screen shows its retry row. A page read goes to
 * the screen that asked for it (see SiteDispatch).
 */
public final class ResponseCallback extends ResendCallback {
    public final Activity owner;
    public final int type;

    public ResponseCallback(Activity owner, int[] attempts, OkHttpClient client, Request request, int type) {
        super(attempts, client, request);
        this.owner = owner;
        this.type = type;
    }

    @Override
    protected void gaveUp() {
        SiteDispatch.onFailure(owner);
    }

    @Override
    public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
        try (Response r = response) {
            if (!r.isSuccessful()) {
                onFailure(call, new IOException("HTTP " + r.code()));
                return;
            }
            SiteDispatch.onPage(owner, r.body().string(), request.url().toString(), type);
        }
    }
}
