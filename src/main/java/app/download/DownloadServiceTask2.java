/*
 * Runnable that dispatches on kind to a DownloadService call. Kind 0 starts the queue worker and
 * kind 2 resumes queued items unconditionally. Kind 1 and any other kind resume them only while
 * the service is not stopping.
 */
package app.download;

import com.garvenix.orgs.data.download.DownloadService;

public final class DownloadServiceTask2 implements Runnable {
    public final DownloadService service;
    public final int kind;

    public DownloadServiceTask2(DownloadService downloadService, int i) {
        this.kind = i;
        this.service = downloadService;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0:
                this.service.startQueueWorker();
                return;
            case 1:
                // The stopping flag is checked when the task runs, not when it is built, so a stop
                // that arrives in between skips the resume.
                if (!this.service.stopping) {
                    this.service.resumeQueuedItems();
                    return;
                }
                return;
            case 2:
                this.service.resumeQueuedItems();
                return;
            default:
                if (!this.service.stopping) {
                    this.service.resumeQueuedItems();
                    return;
                }
                return;
        }
    }
}
