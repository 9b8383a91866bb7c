/*
 * Supplier tied to a RuleHttpClient: mode 0 builds a new HttpClient from the shared cached client,
 * and any other mode returns the owner's canceled value.
 */
package app.playback;

import java.net.Proxy;

import app.net.internal.EventListenerFactory;
import app.net.request.ClientBuilder;
import app.net.request.HttpClient;
import app.net.request.ProxySelector;
import app.panel.UriValidator;
import kotlin.jvm.functions.Function0;

public final class HttpClientProvider implements Function0 {
    public final int mode;
    public final RuleHttpClient owner;

    public HttpClientProvider(RuleHttpClient ruleHttpClient, int id) {
        this.mode = id;
        this.owner = ruleHttpClient;
    }

    @Override
    public final Object invoke() {
        switch (this.mode) {
            case 0:
                RuleHttpClient client = this.owner;
                // newBuilder starts from the shared client, so its settings carry over and only
                // the changes below differ.
                ClientBuilder builder = ((HttpClient) PlaybackUtilsKt.cache.getValue()).newBuilder();
                // A configured owner gets a shared connection pool, direct connections with no
                // proxy or proxy selector, and redirects that are returned instead of followed.
                if (client.configured) {
                    builder.connectionPool(UriValidator.sharedPool);
                    builder.proxy(Proxy.NO_PROXY);
                    builder.proxySelector = ProxySelector.NULL;
                    builder.followRedirects = false;
                }
                // The mode-1 interceptor is added as an application interceptor, and the mode-0
                // one below as a network interceptor.
                builder.addInterceptor(new MediaInterceptor(client, 1));

                MediaInterceptor networkInterceptor = new MediaInterceptor(client, 0);
                builder.networkInterceptors.add(networkInterceptor);
                CallTracker tracker = new CallTracker(client);
                // Events from every call go to a CallTracker bound to the same owner.
                builder.eventListenerFactory = new EventListenerFactory(0, tracker);

                // Each invoke builds a fresh client; keeping one is up to the caller.
                return new HttpClient(builder);
            default:
                return this.owner.canceled;
        }
    }
}
