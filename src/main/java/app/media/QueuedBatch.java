/*
 * An upload batch waiting in the store: its row, destination, payload, headers, upload type,
 * creation time, and how often and when it was last tried.
 */
package app.media;

import com.google.android.gms.internal.measurement.h1_2;
import java.util.Map;

public final class QueuedBatch {
    /**
     * Each constant's value is the number stored in the upload_type column.
     */
    public enum UploadType {
        GOOGLE_SIGNAL(1), SGTM(2), SGTM_CLIENT(3);

        public final int value;

        UploadType(int value) {
            this.value = value;
        }

        static UploadType of(int value) {
            for (UploadType type : values()) if (type.value == value) return type;
            // An unknown stored code reads as GOOGLE_SIGNAL, so of(7) returns GOOGLE_SIGNAL
            // instead of failing.
            return GOOGLE_SIGNAL;
        }
    }

    /**
     * This is the store's rowid, which is also the order in which queryUploadBatches returns
     * batches.
     */
    public final long rowId;
    public final String url;
    public final h1_2 payload;
    public final Map<String, String> headers;
    public final UploadType uploadType;
    public final long creationTimestamp;
    /**
     * This counts earlier attempts and is 0 for a batch that has never been retried.
     */
    public final int retryCount;
    public final long lastUploadMillis;

    public QueuedBatch(long rowId, String url, h1_2 payload, Map<String, String> headers, UploadType uploadType,
                       long creationTimestamp, int retryCount, long lastUploadMillis) {
        this.rowId = rowId;
        this.url = url;
        this.payload = payload;
        this.headers = headers;
        this.uploadType = uploadType;
        this.creationTimestamp = creationTimestamp;
        this.retryCount = retryCount;
        this.lastUploadMillis = lastUploadMillis;
    }
}
