/*
 * Action bound to a DownloadSheetController whose kind, fixed at construction, decides what
 * closing the sheet does. Kind 0 finishes at once. Kinds 1 and 2 take the same path: they cancel
 * any running server and download jobs, then finish. Any other kind goes back to the server picker
 * while the controller is active and finishes otherwise. Every finish call passes false.
 */
package app.download2;

import app.base.Job2;

import kotlin.Unit;
import functions.Action;

public final class CancelAction implements Action {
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
                Job2 serverJob = this.host.serverSheet;
                if (serverJob != null) {
                    serverJob.cancel(null);
                }
                Job2 downloadJob = this.host.downloadJob;
                if (downloadJob != null) {
                    downloadJob.cancel(null);
                }
                this.host.finish(false);
                return Unit.INSTANCE;
            case 2:
                Job2 serverJob2 = this.host.serverSheet;
                if (serverJob2 != null) {
                    serverJob2.cancel(null);
                }
                Job2 downloadJob2 = this.host.downloadJob;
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
