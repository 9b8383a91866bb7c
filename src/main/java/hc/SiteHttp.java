package hc;

import java.io.IOException;

import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Plain GET requests for the site screens, with a browser user agent and an optional referer.
 */
public final class SiteHttp {
    public static final String USER_AGENT = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/135.0.0.0 Safari/537.36";
    public static final OkHttpClient CLIENT = new OkHttpClient();

    /**
     * Setting: a base address (scheme, host and port, e.g. "http://127.0.0.1:8089") that takes the
     * place of the host of the fixed addresses the site screens name; unset, they stay as written.
     */
    public static final String HOST_PROPERTY = "sites.host";

    private SiteHttp() {
    }

    /** A fixed address of a site screen, sent to the host the setting names, if any. */
    public static String route(String url) {
        String host = System.getProperty(HOST_PROPERTY);
        if (host == null || host.isEmpty()) {
            return url;
        }
        return url.replaceFirst("^[a-zA-Z]+://[^/]+", host.replaceAll("/+$", ""));
    }

    public static Request request(String url, String referer) {
        Request.Builder builder = new Request.Builder().url(url).header("User-Agent", USER_AGENT);
        if (referer != null) {
            builder.header("Referer", referer);
        }
        return builder.build();
    }

    /** Blocking GET; the body of a 2xx answer, else an IOException. */
    public static String get(String url, String referer) throws IOException {
        try (Response response = CLIENT.newCall(request(url, referer)).execute()) {
            if (!response.isSuccessful()) {
                throw new IOException("HTTP " + response.code() + " for " + url);
            }
            return response.body().string();
        }
    }

    public static void enqueue(String url, String referer, Callback callback) {
        CLIENT.newCall(request(url, referer)).enqueue(callback);
    }
}
