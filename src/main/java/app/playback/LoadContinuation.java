/*
 * Continuation for PlaybackPreparer.prepareMedia. Its fields keep that method's locals, loop
 * counters and intermediate objects alive across each suspension, so the call can resume where it
 * stopped.
 */
package app.playback;

import android.content.Context;

import java.util.List;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class LoadContinuation extends ContinuationImpl {
   public Object spilledValue;
   public Object spilledResult;
   public Object spilledItem;
   public Object spilledEntry;
   public Object result;
   public PlaybackPreparer loader;
   public List items;
   public List headers;
   public E7.r_2 source;
   public Context context;
   public String title;
   public String url;
   public String referer;
   public String cookie;
   public String quality;
   public List candidates;
   public String tag;
   public M0.E_2 callback;
   public RuleHttpClient holder;
   public int flags;
   public int attempt;
   public int retries;
   public int index;
   public int count;
   public int total;
   public boolean ready;
   public final PlaybackPreparer owner;

   public LoadContinuation(PlaybackPreparer preparer, ContinuationImpl completion) {
      super(completion);
      owner = preparer;
   }

   @Override
   public final Object invokeSuspend(Object obj) {
      this.result = obj;
      // The sign bit on flags marks a resumption, telling prepareMedia to continue from the state
      // saved in this object.
      flags |= Integer.MIN_VALUE;
      return owner.prepareMedia(null, null, null, null, null, null, 0, false, null, null, this);
   }
}
