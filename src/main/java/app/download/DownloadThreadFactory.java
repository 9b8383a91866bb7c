/*
 * Names the threads of several worker pools and marks each one as a daemon, choosing the name from
 * the poolType given at construction. DownloadExecutor uses type 0 for its check pool and type 1
 * for its download pool. Because every thread is a daemon, none of them keeps the JVM from exiting
 * once the other threads end.
 */
package app.download;

import badge.BadgeDetails;

import com.garvenix.orgs.data.download.DownloadService;

import java.util.concurrent.ThreadFactory;

public final class DownloadThreadFactory implements ThreadFactory {
    public final int poolType;

    public DownloadThreadFactory(int i) {
        this.poolType = i;
    }

    @Override
    public final Thread newThread(Runnable runnable) {
        switch (poolType) {
            case 0: {
                Thread thread = new Thread(runnable, "sd-download-check-close");
                thread.setDaemon(true);
                return thread;
            }
            case 1: {
                Thread thread = new Thread(runnable, "sd-download-check");
                thread.setDaemon(true);
                return thread;
            }
            case 2: {
                DownloadUtils downloadUtils = DownloadService.DOWNLOAD_UTILS;
                Thread thread = new Thread(runnable, "sd-download-close");
                thread.setDaemon(true);
                return thread;
            }
            case 3: {
                Thread thread = new Thread(runnable, "sd-https-dns");
                thread.setDaemon(true);
                return thread;
            }
            case 4: {
                Thread thread = new Thread(runnable, "sd-system-dns");
                thread.setDaemon(true);
                return thread;
            }
            case 5: {
                Thread thread = new Thread(runnable, "sd-mp4-range");
                thread.setDaemon(true);
                return thread;
            }
            case 6: {
                Thread thread = new Thread(runnable, "sd-route-check");
                thread.setDaemon(true);
                return thread;
            }
            // Any poolType outside 0 to 6 lands here. Only this branch wraps the runnable, in
            // BadgeDetails(0, runnable), instead of handing it to the thread directly.
            default: {
                Thread thread = new Thread(new BadgeDetails(0, runnable), "sd-cast-init");
                thread.setDaemon(true);
                return thread;
            }
        }
    }
}
