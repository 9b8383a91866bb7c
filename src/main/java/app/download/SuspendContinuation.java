/*
 * Resumable frame for DownloadUtils.startDownload. Its fields keep the call's locals between
 * suspensions, and on resume it calls startDownload again with itself as the frame.
 */
package app.download;

import android.content.Context;

import app.coroutines.SuspendFrame;

public final class SuspendContinuation extends SuspendFrame {
    public DownloadUtils savedUtils;
    public Context context;
    public int label;
    public Object result;
    public final DownloadUtils owner;
    public PreparedHolder pending;
    public String url;

    public SuspendContinuation(DownloadUtils downloadUtils, SuspendFrame completion) {
        super(completion);
        this.owner = downloadUtils;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        // Sets the sign bit of label before re-entry. The null arguments show that startDownload
        // reads its state from this frame.
        this.label |= Integer.MIN_VALUE;
        return this.owner.startDownload(null, null, null, this);
    }
}
