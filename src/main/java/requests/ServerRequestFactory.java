package requests;

import android.app.Activity;

import f3.RequestExecutor;

import extractor.SourceFetcher;

/**
 * Reads a server page for Site JO's server screen (sent with the referer or cookie given) and hands
 * its text to the listener, which lists the sources on it.
 */
public class ServerRequestFactory extends SourceFetcher {
    public ServerRequestFactory(Activity owner, int kind, RequestExecutor.Listener listener) {
        super(owner, kind, listener);
    }

    public final void requestDualEmbed(String url, String referer) {
        fetch(url, referer);
    }

    public final void requestServers(String url, String referer) {
        fetch(url, referer);
    }

    public final void requestServer(String url) {
        fetch(url, null);
    }

    public final void requestMultiCloud(String url, String referer) {
        fetch(url, referer);
    }

    public final void requestUpload(String url, String referer) {
        fetch(url, referer);
    }

    public final void requestCheck(String url, String referer) {
        fetch(url, referer);
    }

    public final void requestMirror(String url) {
        fetch(url, null);
    }

    public final void requestEmbed(String url, String referer) {
        fetch(url, referer);
    }
}
