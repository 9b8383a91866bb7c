package servercallbacks;

import android.app.Activity;

import androidx.annotation.NonNull;

import f3.RequestExecutor;

import hc.SiteDispatch;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/**
 * Answer of a page that Site JO's server screen read (the episode page, a server's page): the
 * sources on it are listed (SiteDispatch.onSources), sent on with the page as referer; a page that
 * could not be read adds none. url is the page (null: the address the request was sent to).
 */
public class UrlResultCallback implements RequestExecutor.Listener, Callback {
    public final Activity owner;
    public final String url;
    public final int type;

    public UrlResultCallback(Activity owner, String url, int type) {
        this.owner = owner;
        this.url = url;
        this.type = type;
    }

    @Override
    public void onResult(String body) {
        SiteDispatch.onSources(owner, body, url, type);
    }

    @Override
    public void onError(Exception e) {
        SiteDispatch.onSources(owner, null, url, type);
    }

    @Override
    public void onFailure(@NonNull Call call, @NonNull IOException e) {
        SiteDispatch.onSources(owner, null, url != null ? url : call.request().url().toString(), type);
    }

    @Override
    public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
        String page = url != null ? url : call.request().url().toString();
        try (Response r = response) {
            SiteDispatch.onSources(owner, r.isSuccessful() ? r.body().string() : null, page, type);
        }
    }
}
