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

    private SiteHttp() {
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
