/*
 * The upload batches sent to the client in one reply; may be empty.
 */
package app.media;

import java.util.ArrayList;
import java.util.List;

public final class UploadBatchList {
    public final List<UploadBatch> batches;

    public UploadBatchList(List<UploadBatch> batches) {
        this.batches = new ArrayList<>(batches);
    }
}
