/*
 * Holds the resumed value for AdManager.fetchActiveBatch. When invoked, it sets state's top bit
 * and calls that method again with itself.
 */
package app.ads;

public final class ResultContinuation extends kotlin.coroutines.jvm.internal.ContinuationImpl {
    public Object result;
    public int state;

    public ResultContinuation(kotlin.coroutines.Continuation completion) {
        super(completion);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.state |= Integer.MIN_VALUE;
        AdManager adManager = AdManager.INSTANCE;
        return adManager.fetchActiveBatch(this);
    }
}
