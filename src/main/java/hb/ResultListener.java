package hb;

import android.app.Activity;

import androidx.annotation.NonNull;

import hc.SiteDispatch;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/**
 * Answer of one site page request, sent once: the page goes to the screen that asked for it (see
 * SiteDispatch); a failed request shows the screen's retry row.
 */
public final class ResultListener implements Callback {
    public final Activity owner;
    public final int type;

    public ResultListener(Activity owner, int type) {
        this.owner = owner;
        this.type = type;
    }

    public ResultListener(Activity owner, String url, int type) {
        this(owner, type);
    }

    @Override
    public void onFailure(@NonNull Call call, @NonNull IOException e) {
        SiteDispatch.onFailure(owner);
    }

    @Override
    public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
        try (Response r = response) {
            if (!r.isSuccessful()) {
                onFailure(call, new IOException("HTTP " + r.code()));
                return;
            }
            SiteDispatch.onPage(owner, r.body().string(), call.request().url().toString(), type);
        }
    }
}
