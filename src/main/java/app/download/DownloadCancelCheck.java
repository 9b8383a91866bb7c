/*
 * Callback for one download item and its service that dispatches on kind. Kinds 0 and 3 report
 * whether the item is cancelled or the service is stopping, and kinds 1 and 2 pass the item to
 * handleItem. Any other kind throws an IOException when either flag is set. Two constructors
 * accept the same values in opposite order and store the same fields. R is Boolean for kinds 0
 * and 3 and Unit for the others.
 */
package app.download;

import com.garvenix.orgs.data.download.DownloadService;
import java.io.IOException;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class DownloadCancelCheck<R> implements Function0<R> {
    public final DownloadService service;
    public final DownloadItem task;
    public final int kind;

    public DownloadCancelCheck(DownloadItem task, DownloadService service, int kind) {
        this.kind = kind;
        this.task = task;
        this.service = service;
    }

    public DownloadCancelCheck(DownloadService service, DownloadItem task, int kind) {
        this.kind = kind;
        this.service = service;
        this.task = task;
    }

    @Override
    public final R invoke() {
        try {
            boolean z = true;
            switch (this.kind) {
                case 0: {
                    DownloadItem item = this.task;
                    DownloadService service = this.service;
                    // The result is true if either flag is set and false only when both are clear.
                    // For example, cancelled false with stopping true gives true.
                    return (R) (Boolean) (!item.cancelled && !service.stopping ? false : z);
                }
                case 1:
                    this.service.handleItem(this.task);
                    return (R) Unit.INSTANCE;
                case 2:
                    this.service.handleItem(this.task);
                    return (R) Unit.INSTANCE;
                case 3: {
                    DownloadItem item = this.task;
                    DownloadService service = this.service;
                    return (R) (Boolean) (!item.cancelled && !service.stopping ? false : z);
                }
                default: {
                    DownloadItem item = this.task;
                    DownloadService service = this.service;
                    if (item.cancelled || service.stopping) {
                        // This checked exception leaves invoke even though invoke declares none,
                        // because the catch below passes it through unchanged. Callers can
                        // therefore catch IOException to detect cancellation.
                        throw new IOException("download_cancelled");
                    }
                    return (R) Unit.INSTANCE;
                }
            }
        } catch (Throwable th) {
            // rethrow never returns normally. The outer throw only satisfies Java's rule that
            // every path must return or throw.
            throw rethrow(th);
        }
    }

    // Rethrows a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is erased, so it never fails, and the original throwable propagates as is.
        throw (T) thrown;
    }
}
