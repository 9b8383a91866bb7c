/*
 * A checked IOException subtype whose only state is its message.
 */
package app.download;

import java.io.IOException;

public final class DownloadException extends IOException {
    public DownloadException(String str) {
        super(str);
    }
}
