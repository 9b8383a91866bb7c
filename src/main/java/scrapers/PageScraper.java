package scrapers;

import extractor.SourceFetcher;

import f3.RequestExecutor;

/** Reads a server page for Site SO's server screen and hands its text to the listener. */
public final class PageScraper {
    private PageScraper() {
    }

    public static void scrape(String url, RequestExecutor.Listener listener) {
        SourceFetcher.get(url, null, null, listener);
    }
}
