package pe;

import hc.SiteHttp;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Response;

/** Sends a site request through the proxy with a browser's user agent. */
public class ProxyInterceptor implements Interceptor {
    public final int type;

    public ProxyInterceptor(int type) {
        this.type = type;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        return chain.proceed(chain.request().newBuilder().header("User-Agent", SiteHttp.USER_AGENT).build());
    }
}
