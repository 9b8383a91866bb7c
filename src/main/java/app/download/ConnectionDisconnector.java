/*
 * Disconnects an HttpURLConnection as a Runnable, so the disconnect can be handed to an executor
 * instead of running on the caller's thread. CancelAction submits it with mode 0 to
 * DownloadExecutor.checkExecutor.
 */
package app.download;

import com.garvenix.orgs.data.download.DownloadService;

import java.net.HttpURLConnection;

public final class ConnectionDisconnector implements Runnable {
    public final int mode;
    public final HttpURLConnection connection;

    public ConnectionDisconnector(Object owner, HttpURLConnection conn, int i) {
        this.mode = i;
        this.connection = conn;
    }

    @Override
    public final void run() {
        HttpURLConnection httpURLConnection = this.connection;
        int i = this.mode;
        switch (i) {
            case 0:
                // Any Throwable from disconnect is caught and passed to com.bumptech.glide.d_2.n
                // rather than leaving run directly.
                try {
                    httpURLConnection.disconnect();
                    return;
                } catch (Throwable e) {
                    kotlin.ResultKt.createFailure(e);
                    return;
                }
            // Other modes do the same disconnect and error handling, after first reading
            // DownloadService.DOWNLOAD_UTILS.
            default:
                DownloadUtils downloadUtils = DownloadService.DOWNLOAD_UTILS;
                try {
                    httpURLConnection.disconnect();
                    return;
                } catch (Throwable e) {
                    kotlin.ResultKt.createFailure(e);
                    return;
                }
        }
    }
}
