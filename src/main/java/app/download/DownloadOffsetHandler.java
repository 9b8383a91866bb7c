/*
 * One-argument callback that takes a Long and reports it as progress for one item through the
 * service. Kind 0 only calls reportProgress. Any other kind also calls throttleUpdate afterwards,
 * so the reported value is already recorded when the throttled update runs.
 */
package app.download;

import com.garvenix.orgs.data.download.DownloadService;

public final class DownloadOffsetHandler implements kotlin.jvm.functions.Function1<Long, kotlin.Unit> {
    public final int kind;
    public final DownloadService service;
    public final DownloadItem item;

    public DownloadOffsetHandler(DownloadService service, DownloadItem item, int kind) {
        this.kind = kind;
        this.service = service;
        this.item = item;
    }

    @Override // E7.l_2
    public final kotlin.Unit invoke(Long obj) {
        kotlin.Unit unit = kotlin.Unit.INSTANCE;
        DownloadItem item = this.item;
        DownloadService service = this.service;
        int kind = this.kind;
        // The argument must be a Long, and a null fails at longValue below. The unboxed value is
        // reboxed when it is assigned back to this variable.
        Long endOffsetLong = (Long) obj;
        switch (kind) {
            case 0:
                endOffsetLong = endOffsetLong.longValue();
                DownloadUtils downloadUtils = DownloadService.DOWNLOAD_UTILS;
                service.reportProgress(item, endOffsetLong);
                return unit;
            default:
                endOffsetLong = endOffsetLong.longValue();
                DownloadUtils downloadUtils2 = DownloadService.DOWNLOAD_UTILS;
                service.reportProgress(item, endOffsetLong);
                service.throttleUpdate(item);
                return unit;
        }
    }
}
