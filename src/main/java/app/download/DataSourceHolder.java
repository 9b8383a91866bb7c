/*
 * Builds DownloadConnection objects that all share one HttpClient, taken from a static ByteCache.
 */
package app.download;

import app.cache.ByteCache;
import app.extractor.ClientFactory;
import okhttp3.OkHttpClient;

import java.net.URL;

public final class DataSourceHolder {
    public static final ByteCache lazyFactory;

    static {
        final int n = 3;
        lazyFactory = new ByteCache(new ClientFactory(n));
    }

    public static DownloadConnection create(URL url) {
        // Each call goes through the cache. The cast fails if the value it returns is not an
        // OkHttpClient.
        Object value = lazyFactory.getValue();
        return new DownloadConnection(url, (OkHttpClient)value);
    }
}
