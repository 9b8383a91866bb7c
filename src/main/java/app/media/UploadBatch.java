/*
 * A queued upload handed to the client: row id, payload, destination url, headers, upload type,
 * creation time and, with verbose logging, a readable description of the payload.
 */
package app.media;

import android.os.Bundle;

public final class UploadBatch {
    public final long rowId;
    public byte[] data;
    public final String url;
    public final Bundle headers;
    public final int type;
    public final long creationTimestamp;
    public String debugText;

    public UploadBatch(long rowId, byte[] data, String url, Bundle headers, int type, long creationTimestamp,
                       String debugText) {
        this.rowId = rowId;
        this.data = data;
        this.url = url;
        this.headers = headers;
        this.type = type;
        this.creationTimestamp = creationTimestamp;
        this.debugText = debugText;
    }
}
