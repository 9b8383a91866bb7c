/*
 * Builds one OkHttp request from the config when execute is called, so changes made to the config
 * before that call are sent. The user agent falls back to SiteHttp.USER_AGENT, the referer is
 * added only when set, and the extra headers go last. The call is queued on the shared
 * SiteHttp.CLIENT. Each callback path hands the listener either the body text or an exception.
 */
package f3;

import hc.SiteHttp;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Sends a RequestConfig on OkHttp's threads and hands the page text, or the failure, to a
 * Listener (on that background thread).
 */
public class RequestExecutor {
    public interface Listener {
        void onResult(String body);

        void onError(Exception e);
    }

    public final RequestConfig config;

    public RequestExecutor(RequestConfig config) {
        this.config = config;
    }

    public final void execute(Listener listener) {
        // header() replaces any value already set under that name, so an entry in config.headers
        // named User-Agent or Referer wins over the values set before the loop.
        Request.Builder builder = new Request.Builder().url(config.url)
                .header("User-Agent", config.userAgent != null ? config.userAgent : SiteHttp.USER_AGENT);
        if (config.referer != null) {
            builder.header("Referer", config.referer);
        }
        for (java.util.Map.Entry<String, String> h : config.headers.entrySet()) {
            builder.header(h.getKey(), h.getValue());
        }
        SiteHttp.CLIENT.newCall(builder.build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                listener.onError(e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                // try-with-resources closes the response on every path, including when the status
                // check throws, so the connection is released.
                try (Response r = response) {
                    if (!r.isSuccessful()) {
                        // A non-2xx status such as 404 becomes IOException("HTTP 404") and reaches
                        // onError like a network failure, so onResult only ever gets a successful
                        // page.
                        throw new IOException("HTTP " + r.code());
                    }
                    listener.onResult(r.body().string());
                } catch (IOException e) {
                    listener.onError(e);
                }
            }
        });
    }
}
