package extractor;

import android.app.Activity;

import f3.RequestConfig;
import f3.RequestExecutor;

/**
 * Reads one server page for a site's server screen (Server_Activity_FH) and hands its text to the
 * listener, which lists the sources found on it.
 */
public class SourceFetcher {
    public final Activity owner;
    public final int kind;
    public final RequestExecutor.Listener listener;

    public SourceFetcher(Activity owner, int kind, RequestExecutor.Listener listener) {
        this.owner = owner;
        this.kind = kind;
        this.listener = listener;
    }

    /** GET url, sent with the referer (may be null). */
    public final void fetch(String url, String referer) {
        get(url, referer, null, listener);
    }

    /** GET url, sent with the cookie (may be null). */
    public final void fetchWithCookie(String url, String cookie) {
        get(url, null, cookie, listener);
    }

    public static void get(String url, String referer, String cookie, RequestExecutor.Listener listener) {
        RequestConfig config = new RequestConfig(url);
        config.referer = referer;
        if (cookie != null) {
            config.header("Cookie", cookie);
        }
        new RequestExecutor(config).execute(listener);
    }

    /** Site JO's server screen's names for fetch. */
    public final void loadSource(String url, String referer) {
        fetch(url, referer);
    }

    public final void loadServerSource(String url, String referer) {
        fetch(url, referer);
    }
}
