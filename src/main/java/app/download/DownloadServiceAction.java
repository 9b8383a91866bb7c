/*
 * Zero-argument callback that dispatches on kind to a DownloadService operation. Kind 0 starts the
 * queue worker and kind 1 saves the downloads through the shared DOWNLOAD_UTILS. Any other kind
 * returns whatever drainQueue returns, while kinds 0 and 1 return unit.
 */
package app.download;

import com.garvenix.orgs.data.download.DownloadService;

public final class DownloadServiceAction implements E7.a_2 {
    public final DownloadService service;
    public final int kind;

    public DownloadServiceAction(DownloadService downloadService, int i) {
        this.kind = i;
        this.service = downloadService;
    }

    @Override // E7.a_2
    public final Object invoke() {
        r7.j_2 unit = r7.j_2.a;
        DownloadService downloadService = this.service;
        switch (this.kind) {
            case 0:
                downloadService.startQueueWorker();
                return unit;
            case 1:
                DownloadService.DOWNLOAD_UTILS.saveDownloads(downloadService);
                return unit;
            default:
                DownloadUtils downloadUtils = DownloadService.DOWNLOAD_UTILS;
                return ChannelCopier.drainQueue(downloadService);
        }
    }
}
