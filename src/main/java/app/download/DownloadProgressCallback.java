/*
 * Three-argument callback whose behavior depends on kind, with owner and extra cast to different
 * types per kind. Kind 0 (DownloadService's HLS progress) stores the segments done, the segment
 * count and the bytes on a DownloadItem and asks the service to throttle an update. Kind 1 hands
 * extra to the undelivered-element callback in owner. The default unlocks the mutex in owner for
 * extra. Pairing a kind with the wrong owner or extra type fails at the casts.
 */
package app.download;

import com.garvenix.orgs.data.download.DownloadService;
import kotlin.Unit;
import kotlin.coroutines.CoroutineContext;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function3;
import kotlinx.coroutines.internal.OnUndeliveredElementKt;
import kotlinx.coroutines.sync.Mutex;

public final class DownloadProgressCallback implements Function3<Object, Object, Object, Unit> {
    public final int kind;
    public final Object owner;
    public final Object extra;

    public DownloadProgressCallback(Object owner, int kind, Object extra) {
        this.kind = kind;
        this.owner = owner;
        this.extra = extra;
    }

    @Override
    public final Unit invoke(Object arg1, Object arg2, Object arg3) {
        switch (kind) {
            case 0:
                DownloadItem item = (DownloadItem) owner;
                DownloadService service = (DownloadService) extra;
                // The arguments arrive boxed and are unboxed through casts, so a null or mistyped
                // argument throws here before any field changes.
                int segmentsDone = ((Integer) arg1).intValue();
                int segmentsTotal = ((Integer) arg2).intValue();
                long downloadedBytes = ((Long) arg3).longValue();
                DownloadUtils downloadUtils = DownloadService.DOWNLOAD_UTILS;
                item.segmentsDone = segmentsDone;
                item.segmentsTotal = segmentsTotal;
                item.downloadedBytes = downloadedBytes;
                // throttleUpdate runs only after every field assignment, so it sees the whole new
                // set of values.
                service.throttleUpdate(item);
                return Unit.INSTANCE;
            case 1:
                Throwable th = (Throwable) arg1;
                CoroutineContext context = (CoroutineContext) arg3;
                OnUndeliveredElementKt.callUndeliveredElement((Function1) this.owner, this.extra, context);
                return Unit.INSTANCE;
            default:
                Throwable th2 = (Throwable) arg1;
                Unit result = (Unit) arg2;
                CoroutineContext context2 = (CoroutineContext) arg3;
                Mutex mutex = (Mutex) this.owner;
                mutex.unlock(this.extra);
                return Unit.INSTANCE;
        }
    }
}
