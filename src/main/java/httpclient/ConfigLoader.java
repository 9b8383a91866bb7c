package httpclient;

import f3.RequestExecutor;

/**
 * http.ConfigLoader as Site SO's server screen names it: the session settings, and the server
 * pages it reads (sent with the cookie given), whose text goes to the listener.
 */
public class ConfigLoader extends http.ConfigLoader {
    public ConfigLoader(String name) {
        super(name);
    }

    public final void loadConfig(Listener listener) {
        load(listener);
    }

    public final void extractGovedEmbed(String url, String cookie, RequestExecutor.Listener listener) {
        fetch(url, cookie, listener);
    }

    public final void extractConfigSource(String url, RequestExecutor.Listener listener) {
        fetch(url, null, listener);
    }

    public final void extractConfig(String url, RequestExecutor.Listener listener) {
        fetch(url, null, listener);
    }

    public final void extractConfigAndRetry(String url, RequestExecutor.Listener listener) {
        fetch(url, null, listener);
    }

    public final void extractVidmoly(String url, RequestExecutor.Listener listener) {
        fetch(url, null, listener);
    }

    public final void extractWithCookie(String url, RequestExecutor.Listener listener) {
        fetch(url, null, listener);
    }

    public final void extractConfigRef(String url, RequestExecutor.Listener listener) {
        fetch(url, null, listener);
    }

    public final void extractSourceFetcher(String url, RequestExecutor.Listener listener) {
        fetch(url, null, listener);
    }

    public final void extractConfigX(String url, RequestExecutor.Listener listener) {
        fetch(url, null, listener);
    }

    public final void extractConfigY(String url, RequestExecutor.Listener listener) {
        fetch(url, null, listener);
    }

    public final void extractConfigZ(String url, RequestExecutor.Listener listener) {
        fetch(url, null, listener);
    }

    public final void extractConfigAlt(String url, RequestExecutor.Listener listener) {
        fetch(url, null, listener);
    }

    public final void extractConfigFetcher(String url, RequestExecutor.Listener listener) {
        fetch(url, null, listener);
    }

    public final void extractConfigAgain(String url, RequestExecutor.Listener listener) {
        fetch(url, null, listener);
    }

    public final void extractRetryHost(String url, RequestExecutor.Listener listener) {
        fetch(url, null, listener);
    }
}
