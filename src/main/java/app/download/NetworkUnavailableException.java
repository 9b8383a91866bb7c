/*
 * IOException with a fixed message and no cause or extra data.
 */
package app.download;

import java.io.IOException;

public final class NetworkUnavailableException extends IOException {
    public NetworkUnavailableException() {
        super("Waiting for the allowed default network");
    }
}
