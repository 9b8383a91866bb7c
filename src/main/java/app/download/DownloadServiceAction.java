/*
 * Zero-argument callback that dispatches on kind to a DownloadService operation. Kind 0 starts the
 * queue worker and kind 1 saves the downloads through the shared DOWNLOAD_UTILS. Any other kind
 * returns whatever drainQueue returns, while kinds 0 and 1 return unit.
 */
package app.download;

import com.garvenix.orgs.data.download.DownloadService;

public final class DownloadServiceAction implements kotlin.jvm.functions.Function0<Object> {
    public final DownloadService service;
    public final int kind;

    public DownloadServiceAction(DownloadService downloadService, int i) {
        this.kind = i;
        this.service = downloadService;
    }

    @Override 
    public final Object invoke() {
        kotlin.Unit unit = kotlin.Unit.INSTANCE;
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
