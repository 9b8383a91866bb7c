package nh;

import f3.RequestExecutor;

/**
 * The session settings loader (see http.ConfigLoader) as Server_Activity_SM names it, with its
 * page lookups: each reads a server page (extractWithReferer: sent with the referer given) and
 * hands its text to the listener, which lists the sources on it.
 */
public final class ConfigLoader extends http.ConfigLoader {
    public ConfigLoader(String name) {
        super(name);
    }

    public void loadConfig(Listener listener) {
        load(listener);
    }

    public void extractWithReferer(String url, String referer, RequestExecutor.Listener listener) {
        extractor.SourceFetcher.get(url, referer, null, listener);
    }

    public void extractPlayer(String url, RequestExecutor.Listener listener) {
        fetch(url, null, listener);
    }

    public void extractMedia(String url, RequestExecutor.Listener listener) {
        fetch(url, null, listener);
    }

    public void extractVideo(String url, RequestExecutor.Listener listener) {
        fetch(url, null, listener);
    }

    public void extractEmbed(String url, RequestExecutor.Listener listener) {
        fetch(url, null, listener);
    }

    public void extractLink(String url, RequestExecutor.Listener listener) {
        fetch(url, null, listener);
    }

    public void extractSource(String url, RequestExecutor.Listener listener) {
        fetch(url, null, listener);
    }

    public void extractFile(String url, RequestExecutor.Listener listener) {
        fetch(url, null, listener);
    }

    public void extractStream(String url, RequestExecutor.Listener listener) {
        fetch(url, null, listener);
    }

    public void extractManifest(String url, RequestExecutor.Listener listener) {
        fetch(url, null, listener);
    }

    public void extractDirect(String url, RequestExecutor.Listener listener) {
        fetch(url, null, listener);
    }

    public void extractPlaylist(String url, RequestExecutor.Listener listener) {
        fetch(url, null, listener);
    }
}
