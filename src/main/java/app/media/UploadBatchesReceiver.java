/*
 * The client's side of an upload batch request: told of the batches ready to send.
 */
package app.media;

import android.os.RemoteException;

public interface UploadBatchesReceiver {
    void onUploadBatches(UploadBatchList batches) throws RemoteException;
}
