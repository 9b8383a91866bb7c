package hb;

import android.app.Activity;

import androidx.annotation.NonNull;

import hc.SiteDispatch;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Answer of a site page request that is sent again on failure, up to three more times (attempts
 * counts them, shared by the screen); then the screen shows its retry row. A page read goes to
 * the screen that asked for it (see SiteDispatch).
 */
public final class ResponseCallback implements Callback {
    public static final int MAX_ATTEMPTS = 3;
    public final Activity owner;
    public final int[] attempts;
    public final OkHttpClient client;
    public final Request request;
    public final int type;

    public ResponseCallback(Activity owner, int[] attempts, OkHttpClient client, Request request, int type) {
        this.owner = owner;
        this.attempts = attempts;
        this.client = client;
        this.request = request;
        this.type = type;
    }

    @Override
    public void onFailure(@NonNull Call call, @NonNull IOException e) {
        if (attempts[0] < MAX_ATTEMPTS) {
            attempts[0]++;
            client.newCall(request).enqueue(this);
            return;
        }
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
