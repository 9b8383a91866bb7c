/*
 * Runnable that runs one of three DownloadService chores, chosen by kind. Kind 0 drains queued
 * save requests, kind 1 does a full idle check, and any other kind only stops a finished service.
 * Every chore reads the service's static flags or its instance field, so the service and this task
 * share that state.
 */
package app.download;

import android.content.Context;

import com.garvenix.orgs.data.download.DownloadService;

import java.util.concurrent.atomic.AtomicBoolean;

public final class DownloadStopTask implements Runnable {
  public final int kind;
  public final Context context;
  public final DownloadService service;

  /**
   * Only this constructor gives kind 0, the save-draining chore.
   */
  public DownloadStopTask(Context context, DownloadService downloadService) {
    this.kind = 0;
    this.context = context;
    this.service = downloadService;
  }

  /**
   * The arguments come in a different order from the two-argument constructor, with the service
   * first.
   */
  public DownloadStopTask(DownloadService downloadService, Context context, int kind) {
    this.kind = kind;
    this.service = downloadService;
    this.context = context;
  }

  @Override // java.lang.Runnable
  public final void run() {
    switch (this.kind) {
      case 0:
        Context context = this.context;
        DownloadService downloadService = this.service;
        AtomicBoolean saveRunning = DownloadService.workerRunning;
        AtomicBoolean saveRequested = DownloadService.workerRequested;
        // Drain all pending save requests; restart the worker if a new one arrived after the loop.
        try {
          // getAndSet(false) claims each request as it is read. Three requests made during one
          // save cost one extra save, not three.
          while (saveRequested.getAndSet(false)) {
            DownloadService.DOWNLOAD_UTILS.saveDownloads(context);
          }
        } finally {
          // saveRunning is cleared before saveRequested is read again. A request that lands after
          // the loop's last getAndSet is then seen here, and the worker is started again.
          saveRunning.set(false);
          if (saveRequested.get()) {
            downloadService.startQueueWorker();
          }
        }
        return;
      case 1:
        DownloadService downloadService2 = this.service;
        Context context2 = this.context;
        // Work runs only if this service is still the live instance and is not stopping, so a task
        // left over from an older service does nothing.
        if (DownloadService.instance == downloadService2 && !downloadService2.stopping) {
          downloadService2.stopForegroundIfIdle();
          downloadService2.resumeQueuedItems();
          downloadService2.stopIfFinished();
          DownloadUtils.cancelStaleNotifications(context2);
          return;
        }
        return;
      default:
        DownloadService downloadService3 = this.service;
        Context context3 = this.context;
        if (DownloadService.instance == downloadService3 && !downloadService3.stopping) {
          downloadService3.stopIfFinished();
        }
        // Unlike kind 1, this cancels stale notifications even when the service has been replaced
        // or is stopping.
        DownloadUtils.cancelStaleNotifications(context3);
        return;
    }
  }
}
