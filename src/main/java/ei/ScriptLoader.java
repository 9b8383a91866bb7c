package ei;

import extractor.SourceFetcher;

import f3.RequestExecutor;

/** Reads a script a server page names; its text goes to the listener. */
public final class ScriptLoader {
    private ScriptLoader() {
    }

    public static void load(String url, RequestExecutor.Listener listener) {
        SourceFetcher.get(url, null, null, listener);
    }
}
