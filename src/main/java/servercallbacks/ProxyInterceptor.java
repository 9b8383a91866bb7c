package servercallbacks;

import hc.SiteHttp;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Response;

/** Sends the requests of Site SO's server screen that go through its proxy with a browser user agent. */
public final class ProxyInterceptor implements Interceptor {
    public final int type;

    public ProxyInterceptor(int type) {
        this.type = type;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        return chain.proceed(chain.request().newBuilder().header("User-Agent", SiteHttp.USER_AGENT).build());
    }
}
