/*
 * Three-argument callback whose behavior depends on kind, with owner and extra cast to different
 * types per kind. Kind 0 stores progress values on a DownloadItem and asks the service to throttle
 * an update. Kind 1 forwards owner, extra and the third argument to R7.a_2.a. The default sets a
 * U7.c_2 field through its updater and then calls e with the same value. Pairing a kind with the
 * wrong owner or extra type fails at the casts.
 */
package app.download;

import com.garvenix.orgs.data.download.DownloadService;
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

public final class DownloadProgressCallback implements E7.q_2 {
    public final int kind;
    public final Object owner;
    public final Object extra;

    public DownloadProgressCallback(Object owner, int kind, Object extra) {
        this.kind = kind;
        this.owner = owner;
        this.extra = extra;
    }

    @Override // E7.q_2
    public final Object b(Object arg1, Object arg2, Object arg3) {
        switch (kind) {
            case 0:
                DownloadItem item = (DownloadItem) owner;
                DownloadService service = (DownloadService) extra;
                // The arguments arrive boxed and are unboxed through casts, so a null or mistyped
                // argument throws here before any field changes.
                int retryCount = ((Integer) arg1).intValue();
                int downloadedBytes = ((Integer) arg2).intValue();
                long totalBytes = ((Long) arg3).longValue();
                DownloadUtils downloadUtils = DownloadService.DOWNLOAD_UTILS;
                item.retryCount = retryCount;
                item.downloadedBytes = retryCount;
                item.totalBytes = downloadedBytes;
                item.lastTotalBytes = downloadedBytes;
                item.startedAt = totalBytes;
                // throttleUpdate runs only after every field assignment, so it sees the whole new
                // set of values.
                service.throttleUpdate(item);
                return r7.j_2.a;
            case 1:
                Throwable th = (Throwable) arg1;
                v7.i_2 context = (v7.i_2) arg3;
                R7.a_2.a((E7.l_2) this.owner, this.extra, context);
                return r7.j_2.a;
            default:
                Throwable th2 = (Throwable) arg1;
                r7.j_2 result = (r7.j_2) arg2;
                v7.i_2 context2 = (v7.i_2) arg3;
                AtomicReferenceFieldUpdater atomicReferenceFieldUpdater = U7.c_2.h;
                U7.b_2 req = (U7.b_2) this.extra;
                Object obj3 = req.I;
                U7.c_2 mutex = (U7.c_2) this.owner;
                // The updater stores req.I into the mutex before e is called with that same value.
                atomicReferenceFieldUpdater.set(mutex, obj3);
                mutex.e(req.I);
                return r7.j_2.a;
        }
    }
}
