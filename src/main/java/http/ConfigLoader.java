package http;

import core.AppConfig;

import loader.RemoteJson;

/** Loads the session settings (config.json on the remote base) and hands them on as AppConfig. */
public class ConfigLoader {
    public interface Listener {
        void onConfig(AppConfig config);
    }

    public final String name;

    public ConfigLoader(String name) {
        this.name = name;
    }

    /** A server page of a site screen, sent with the cookie (may be null); its text goes to the listener. */
    public void fetch(String url, String cookie, f3.RequestExecutor.Listener listener) {
        extractor.SourceFetcher.get(url, null, cookie, listener);
    }

    public void load(final Listener listener) {
        RemoteJson.get("config.json", json -> listener.onConfig(new AppConfig(json)));
    }

    /** Site JO's server screen's names for load and fetch. */
    public void loadAppConfig(Listener listener) {
        load(listener);
    }

    public void loadConfig(Listener listener) {
        load(listener);
    }

    public void extractEmbedA(String url, f3.RequestExecutor.Listener listener) {
        fetch(url, null, listener);
    }

    public void extractEmbedC(String url, f3.RequestExecutor.Listener listener) {
        fetch(url, null, listener);
    }

    public void extractDualEmbed(String url, f3.RequestExecutor.Listener listener) {
        fetch(url, null, listener);
    }

    public void extractUqloadEmbed(String url, f3.RequestExecutor.Listener listener) {
        fetch(url, null, listener);
    }

    public void extractGovedEmbed(String url, String cookie, f3.RequestExecutor.Listener listener) {
        fetch(url, cookie, listener);
    }

    public void extractServerSource(String url, f3.RequestExecutor.Listener listener) {
        fetch(url, null, listener);
    }

    /** Site DS's server screen's names for a hoster page read (see fetch). */
    public void fetchMirror(String url, f3.RequestExecutor.Listener listener) {
        fetch(url, null, listener);
    }

    public void fetchEmbed(String url, f3.RequestExecutor.Listener listener) {
        fetch(url, null, listener);
    }

    public void fetchPlayer(String url, f3.RequestExecutor.Listener listener) {
        fetch(url, null, listener);
    }

    public void fetchDirect(String url, f3.RequestExecutor.Listener listener) {
        fetch(url, null, listener);
    }

    /** Server_Activity_BO's page lookups: the page's text goes to the listener. */
    public void resolveProbe(String url, f3.RequestExecutor.Listener listener) {
        fetch(url, null, listener);
    }

    public void resolveAvailability(String url, f3.RequestExecutor.Listener listener) {
        fetch(url, null, listener);
    }

    public void resolveRefererPage(String url, f3.RequestExecutor.Listener listener) {
        fetch(url, null, listener);
    }

    public void resolveGovedEmbed(String url, String referer, f3.RequestExecutor.Listener listener) {
        extractor.SourceFetcher.get(url, referer, null, listener);
    }

    public void resolveDoubleSource(String url, f3.RequestExecutor.Listener listener) {
        fetch(url, null, listener);
    }

    public void resolveDirect(String url, f3.RequestExecutor.Listener listener) {
        fetch(url, null, listener);
    }

    public void resolveDomain(String url, f3.RequestExecutor.Listener listener) {
        fetch(url, null, listener);
    }

    public void resolveCheck(String url, f3.RequestExecutor.Listener listener) {
        fetch(url, null, listener);
    }

    public void resolveLookup(String url, f3.RequestExecutor.Listener listener) {
        fetch(url, null, listener);
    }

    public void resolveProvider(String url, f3.RequestExecutor.Listener listener) {
        fetch(url, null, listener);
    }

    public void resolveOriginSource(String url, f3.RequestExecutor.Listener listener) {
        fetch(url, null, listener);
    }

    public void resolveStreamCheck(String url, f3.RequestExecutor.Listener listener) {
        fetch(url, null, listener);
    }
}
