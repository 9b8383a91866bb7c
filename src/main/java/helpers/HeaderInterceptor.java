package helpers;

import java.io.IOException;

import hc.SiteHttp;

import okhttp3.Interceptor;
import okhttp3.Response;

/** Sends Server_Activity_BO's proxied requests with a browser user agent. */
public final class HeaderInterceptor implements Interceptor {
    public final int type;

    public HeaderInterceptor(int type) {
        this.type = type;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        return chain.proceed(chain.request().newBuilder().header("User-Agent", SiteHttp.USER_AGENT).build());
    }
}
