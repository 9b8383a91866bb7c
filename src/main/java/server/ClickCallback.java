package server;

import android.app.Activity;

import androidx.annotation.NonNull;

import hc.SiteDispatch;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/**
 * Answer of a server screen's page request, sent once: the page goes to the screen that asked
 * (see SiteDispatch); a failed request or answer shows the screen's retry row.
 */
public final class ClickCallback implements Callback {
    public final Activity owner;
    public final int type;

    public ClickCallback(Activity owner, int type) {
        this.owner = owner;
        this.type = type;
    }

    @Override
    public void onFailure(@NonNull Call call, @NonNull IOException e) {
        SiteDispatch.onFailure(owner);
    }

    @Override
    public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
        try (Response r = response) {
            if (!r.isSuccessful()) {
                SiteDispatch.onFailure(owner);
                return;
            }
            SiteDispatch.onPage(owner, r.body().string(), call.request().url().toString(), type);
        }
    }
}
