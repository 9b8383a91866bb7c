package servers;

import androidx.annotation.NonNull;

import callbacks.SourceResultCallback;

import com.garvenix.orgss.Server_DS.Activity.Server_Activity_DS;

import f3.RequestExecutor;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import retry.RetryFetcher;

/**
 * Answers of Site DS's server screen. Kind 17: the converted qiwi page (owner the screen, extra the
 * source it came from): its links are listed, sent with the page as referer. Kind 9: a page read
 * with browser headers (owner the RetryFetcher, extra the listener): handed on, or on failure read
 * again through the fetcher.
 */
public final class ResponseHandler implements Callback, RequestExecutor.Listener {
    public final int kind;
    public final Object owner;
    public final String url;
    public final Object extra;

    public ResponseHandler(int kind, Object owner, String url, Object extra) {
        this.kind = kind;
        this.owner = owner;
        this.url = url;
        this.extra = extra;
    }

    @Override
    public void onResult(String body) {
        if (kind == 9) {
            ((RequestExecutor.Listener) extra).onResult(body);
        } else {
            new SourceResultCallback((Server_Activity_DS) owner, url, kind).onResult(body);
        }
    }

    @Override
    public void onError(Exception e) {
        if (kind == 9) {
            ((RetryFetcher) owner).fetch(url, (RequestExecutor.Listener) extra);
        } else {
            SourceResultCallback.show((Server_Activity_DS) owner);
        }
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
