/*
 * Resumes loadComments after suspension: it stores the result and sets label's sign bit, which
 * marks a resumed call, before re-entering with this continuation.
 */
package app.comments2;

import coroutines.Completion;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class SuspendContinuation extends ContinuationImpl {
    public int label;
    public Object result;

    public SuspendContinuation(Completion completion) {
        super(completion);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.label |= Integer.MIN_VALUE;
        return CommentSheetKt.loadComments(null, null, this);
    }
}
