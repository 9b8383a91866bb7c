package listeners;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Response;

/** Sends a request again when it fails on the way, up to three more times after the first try. */
public final class RetryInterceptor implements Interceptor {
    public static final int MAX_RETRIES = 3;
    public final int retries;

    public RetryInterceptor(int retries) {
        this.retries = retries;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        IOException last = null;
        for (int i = retries; i <= MAX_RETRIES; i++) {
            try {
                return chain.proceed(chain.request());
            } catch (IOException e) {
                last = e;
            }
        }
        throw last;
    }
}
