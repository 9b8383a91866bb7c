/*
 * Continuation frame for DownloadDialogs.awaitWithTimeout, holding a result, a resume flag and a
 * ResultSource; each resume re-enters that method with this frame.
 */
package app.download2;

import app.base.ResultSource;
import kotlin.coroutines.Continuation;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class SuspendCallback extends ContinuationImpl {
    public int resumeCount;
    public Object result;
    public ResultSource flow;

    public SuspendCallback(Continuation completion) {
        super(completion);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        // The resumed value is stored on the frame before re-entry.
        this.result = obj;
        // The sign bit marks that the suspended call is being resumed.
        this.resumeCount |= Integer.MIN_VALUE;
        return DownloadDialogs.awaitWithTimeout(null, this);
    }
}
