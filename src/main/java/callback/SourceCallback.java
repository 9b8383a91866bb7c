package callback;

import android.app.Activity;

import androidx.annotation.NonNull;

import f3.RequestExecutor;

import hc.SiteDispatch;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/**
 * Answer of a server page that a site's server screen read: the sources on it are listed (see
 * SiteDispatch.onSources); a page that could not be read is handed on as null.
 */
public class SourceCallback implements RequestExecutor.Listener, Callback {
    public final Activity owner;
    public final String url;
    public final int type;
    /** The server's name, shown as the label of the sources found (null: numbered labels). */
    public final String label;

    public SourceCallback(Activity owner, String url, int type) {
        this(owner, url, null, type);
    }

    /** Server_Activity_PO's: the server's label and the episode (passed on unused). */
    public SourceCallback(Activity owner, String url, String label, String episode, int type) {
        this(owner, url, label, type);
    }

    public SourceCallback(Activity owner, String url, String label, int type) {
        this.owner = owner;
        this.url = url;
        this.label = label;
        this.type = type;
    }

    @Override
    public void onResult(String body) {
        SiteDispatch.onSources(owner, body, url, type, label);
    }

    @Override
    public void onError(Exception e) {
        SiteDispatch.onSources(owner, null, url, type, label);
    }

    @Override
    public void onFailure(@NonNull Call call, @NonNull IOException e) {
        onError(e);
    }

    @Override
    public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
        try (Response r = response) {
            if (r.isSuccessful()) {
                onResult(r.body().string());
            } else {
                onError(new IOException("HTTP " + r.code()));
            }
        }
    }
}
