package callbacks;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Response;

/**
 * Sends the proxy credentials of a site screen that loads through its proxy with every request,
 * before the proxy asks for them.
 */
public final class ClientInterceptor implements Interceptor {
    public final Object owner;
    public final int type;

    public ClientInterceptor(Object owner, int type) {
        this.owner = owner;
        this.type = type;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        return chain.proceed(chain.request().newBuilder()
                .header("Proxy-Authorization", ProxyCallback.credentials(owner)).build());
    }
}
