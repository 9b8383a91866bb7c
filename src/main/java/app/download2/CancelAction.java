/*
 * Action bound to a DownloadSheetController whose kind, fixed at construction, decides what
 * closing the sheet does. Kind 0 finishes at once. Kinds 1 and 2 take the same path: they cancel
 * any running server and download jobs, then finish. Any other kind goes back to the server picker
 * while the controller is active and finishes otherwise. Every finish call passes false.
 */
package app.download2;

import kotlinx.coroutines.Job;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class CancelAction implements Function0<Object> {
    public final DownloadSheetController host;
    public final int kind;

    public CancelAction(DownloadSheetController downloadSheetController, int i) {
        this.kind = i;
        this.host = downloadSheetController;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                this.host.finish(false);
                return Unit.INSTANCE;
            case 1:
                // Either job may be null when it was never started; only existing jobs are
                // cancelled, each with a null cause.
                Job serverJob = this.host.serverJob;
                if (serverJob != null) {
                    serverJob.cancel(null);
                }
                Job downloadJob = this.host.downloadJob;
                if (downloadJob != null) {
                    downloadJob.cancel(null);
                }
                this.host.finish(false);
                return Unit.INSTANCE;
            case 2:
                Job serverJob2 = this.host.serverJob;
                if (serverJob2 != null) {
                    serverJob2.cancel(null);
                }
                Job downloadJob2 = this.host.downloadJob;
                if (downloadJob2 != null) {
                    downloadJob2.cancel(null);
                }
                this.host.finish(false);
                return Unit.INSTANCE;
            default:
                // This returns to server choice instead of closing, but only while the controller
                // still reports itself active.
                if (this.host.isActive()) {
                    this.host.showServerPicker();
                } else {
                    this.host.finish(false);
                }
                return Unit.INSTANCE;
        }
    }
}
