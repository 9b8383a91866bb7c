package app.download;

import com.google.android.gms.internal.ads.uA;

import java.io.IOException;

/**
 * IOException that carries an HTTP status code and a retry delay that may be absent.
 */
public final class HttpStatusException extends IOException {
    /**
     * This is a boxed Long, so it can be null when no delay is supplied.
     */
    public final Long retryAfter;
    public final int statusCode;

    /**
     * The message is built by uA.h from the status code and a fixed prefix.
     */
    public HttpStatusException(int statusCode, Long retryAfter) {
        super(uA.h(statusCode, "HLS asset HTTP "));
        this.statusCode = statusCode;
        this.retryAfter = retryAfter;
    }
}
