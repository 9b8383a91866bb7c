/*
 * Continuation object for the suspending RemoteSource.load call, keeping the resume result and the
 * state label between suspensions.
 */
package app.playback;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class RetryContinuation extends ContinuationImpl {
   public Object result;
   public int label;
   public final RemoteSource owner;

   public RetryContinuation(RemoteSource source, ContinuationImpl completion) {
      super(completion);
      owner = source;
   }

   @Override
   public final Object invokeSuspend(Object result) {
      this.result = result;
      // Setting the sign bit marks this as a resumption, so load continues from the saved label
      // instead of starting over.
      label |= Integer.MIN_VALUE;
      return owner.load(null, null, this);
   }
}
