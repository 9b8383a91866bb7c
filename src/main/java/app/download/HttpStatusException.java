package app.download;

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
     * The message is a fixed prefix followed by the status code.
     */
    public HttpStatusException(int statusCode, Long retryAfter) {
        super("HLS asset HTTP " + statusCode);
        this.statusCode = statusCode;
        this.retryAfter = retryAfter;
    }
}
